/*
 * Shows one audio playlist built from resource arrays, plays it through a bound AudioService, and
 * mirrors playback in a seek bar, time labels, play/pause buttons and a title line.
 * AudioCacheService is bound alongside; once it connects, CacheSyncTask matches each track's cache
 * record against files on disk and the service's current track. Expandable playlists are loaded,
 * expanded and saved by the PlaylistManager service, which answers by local broadcast to
 * PlaylistManagerReceiver, while AudioServiceReceiver turns playback broadcasts into UI updates.
 * onStart binds and registers, and onStop undoes it, so service fields are usable only between the
 * two.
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

public class Audioplayer_1588494051_b9307030f7 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Background colour from the toolbar palette, set only when onToolbarSwatchReady gets a value
     * other than -1, and painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Text last shown in the title line. Several paths compare it with the no_track string to
     * decide whether to overwrite or blank the title. It is saved and restored with the instance
     * state.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Most methods check it
     * for null first, because it stays null until the asynchronous bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the return value of bindService in onStart and again in onServiceConnected, and
     * cleared in onStop. A failed bind therefore leaves it false, and the next onStart tries
     * again.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Runs once per cache connection and is cancelled in onStop, so it never outlives the binding
     * whose service it reads.
     */
    private CacheSyncTask syncTask;
    /**
     * Root of the track info dialog, inflated when dialog 2 is first created. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is captured on save, reset to 0 when new info
     * arrives, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the texts of the track info dialog. applyTrackInfo writes
     * them, onPrepareDialog shows each one with its heading or hides the section when empty, and
     * they survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set when the track info menu item is chosen and
     * cleared by prepareTrackInfo, cancellation or a failed asset open. It is saved as a
     * parcelable so a recreated activity starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Volatile because metadata code on another thread may compare against it. isDifferentHtml
     * checks a live stream URI against it, and a match skips the network fetch.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the first bind or playlist refresh that finds a service plays track 0, and is
     * then reset. pendingAutoPlay takes precedence over it.
     */
    private boolean startFromFirst;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu. It is null until the menu is built, and also when
     * the refresh item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner should run while refreshItem does not exist yet.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh item stays in the menu. It is true for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is on screen. It is saved so onPrepareDialog repopulates
     * the dialog after recreation, and cleared by the dialog's OK button and cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the list. onServiceConnected may replace it with the service's own
     * instance, so both sides then mutate one object.
     */
    private Playlist playlist;
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private CacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AdStatusHelper.getAppName to build the fallback share text.
     */
    int statusCode = -1;
    /**
     * Pending sound request, 1 for ringtone, 2 for notification and 3 for alarm, or -1 for none.
     * It is kept while the user visits the system settings screen or a permission prompt, and
     * cleared when that flow ends.
     */
    private int permissionRequest = -1;
    /**
     * Playlist index that the pending sound request applies to, or -1.
     */
    private int permissionTrack = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reusable toast, so quick taps replace the previous message instead of queueing new
     * ones.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True between onServiceConnected and onStop or a disconnect. serviceBinding covers the gap
     * between bindService and the connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries exist. The handlers check them again before
     * acting.
     */
    private boolean showRingtoneItems = true;
    private boolean showNotificationItems = true;
    private boolean showAlarmItems = true;
    private boolean showShareItem = false;
    private boolean showShareAction = false;
    /**
     * Visibility that the next blink tick applies to the current time label. Each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the activity's thread. Metadata results
     * use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * the first bind or list refresh that has a service.
     */
    private int pendingAutoPlay = -1;
    /**
     * Connection for AudioService. On connect it settles which playlist object the activity and
     * the service share, then handles any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. Its reference may yield null, and the checks
            // below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist is adopted below, so the controls first reflect whatever
            // the service was already doing.
            updateServiceState();
            // A service that is paused on this playlist makes the elapsed time blink at once,
            // without waiting for a state broadcast.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that matches this one, the
                // activity adopts the service's instance so both share one object. If the service
                // holds nothing, it receives the activity's list. If it holds a different
                // non-empty list, both keep their own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // Auto-start is turned off on either path, so handing over the playlist
                        // alone does not begin playback.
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
                // A track index from the launching intent wins over startFromFirst. Both are
                // one-shot and reset after use.
                if (pendingAutoPlay >= 0) {
                    playTrack(pendingAutoPlay);
                    pendingAutoPlay = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    playTrack(0);
                    startFromFirst = false;
                }
            }
            updatePlaylistModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. On connect it selects the cache file, merges this
     * activity's own cache file into it, then starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // select comes before loadForMerge, and the sync task starts only after both, so it
            // reads the merged records.
            cacheService.select("audio_cache.dat");
            cacheService.loadForMerge("Audioplayer_1588494051_b9307030f7_cache.dat");
            syncTask = new CacheSyncTask();
            // The task reaches activity state through this field instead of parameters, so it is
            // set before execute.
            syncTask.activity = Audioplayer_1588494051_b9307030f7.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The controller is dropped with the binding.
            cacheController = null;
        }
    };
    /**
     * Each tick shows or hides the elapsed time label to signal a paused track. resetBlink stops
     * the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second. It reschedules itself only while the service reports
     * playing, so the chain ends on pause or stop, and updateServiceState starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 is the service's value for no known position, and it is shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen comes from the shared static checker with the tag
        // material.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588494051_b9307030f7_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that every findViewById in this class searches.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad goes into contentAdLayout, the same container onCreate fills.
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the share or now-playing text from an item's tags and wraps it in the listening_to
     * string. Example: title Song, artist Ann, no album, year 1999 gives Song (Ann, 1999). With
     * only album Best and year 1999 it gives Song (Best, 1999). With no title the URI stands
     * alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty. A title with no tags stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Items with a web URI get the URI appended after a space, so a shared text
                // carries the link.
                text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result is returned as-is rather than wrapped, so callers can test for length
        // zero and substitute the app name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
    }

    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        // The view is looked up lazily because playTrack and onStop set titleView to null, which
        // forces a fresh lookup.
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE uses the primary colour and keeps the current drawable,
     * while every other mode restores the drawable and uses the dimmer accent colour.
     */
    private void setShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            case SHUFFLE:
                shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                return;
            default:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * Shows the repeat state. ONE_TRACK switches to the repeat-one drawable, ONE_TRACK and
     * ALL_TRACKS use the primary tint, and OFF uses the accent tint.
     */
    private void setRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }
        switch (mode) {
            case OFF:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            case ONE_TRACK:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                return;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                return;
            default:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * Asks SetRingtoneService to install a track as a system sound. kind is 1 for ringtone, 2 for
     * notification or 4 for alarm, the values getSoundName accepts. Each failed check shows a
     * toast and stops. The checks run in order: storage mounted, playlist present, index valid,
     * not a live stream, and for ringtones a phone radio.
     */
    private void setAsSound(int index, int kind) {
        if (!Audioplayer_1588494051_b9307030f7.isStorageMounted()) {
            String kindName = this.getSoundName(kind);
            String errorText = this.getString(R.string.unable_to_set_no_external_storage, kindName);
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist.isValidIndex(index)) {
            item = this.playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String kindName = this.getSoundName(kind);
            String errorText = this.getString(R.string.unable_to_set_live_stream, kindName);
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            return;
        }
        boolean phone = this.isPhone();
        // Only the ringtone kind needs telephony. Notification and alarm sounds are allowed on
        // devices without a phone.
        if (!phone && kind == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service receives the item, the playlist folder and the kind. Its outcome comes back
        // as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_TYPE", kind);
        this.startService(intent);
    }

    /**
     * Maps a sound kind to its display name for error toasts. Any value other than 1, 2 or 4
     * throws IllegalArgumentException.
     */
    private String getSoundName(int soundType) {
        String soundName;
        switch (soundType) {
            case 1:
                soundName = this.getString(R.string.ringtone);
                break;
            case 2:
                soundName = this.getString(R.string.notification_sound);
                break;
            case 4:
                soundName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundName;
    }

    /**
     * Asks PlaylistManager to expand the playlist from the track resource arrays and save it
     * afterwards. The expander adds no tracks here; it only carries the content id, modes and
     * owner, and the manager fills it from the array ids in the extras. The answer arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the spinner started below.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audioplayer_1588494051_b9307030f7_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.contentId = "Audioplayer_1588494051_b9307030f7/playlist_19";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The partly built playlist is handed over through a static slot and set before the
        // service is started.
        Audioplayer_1588494051_b9307030f7_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588494051_b9307030f7_track_files);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588494051_b9307030f7_track_titles);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588494051_b9307030f7_track_descriptions);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588494051_b9307030f7_track_types);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494051_b9307030f7_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefresh();
    }

    /**
     * Binds the current playlist to the list and handles a pending auto-play. The adapter is
     * created on the first call and only given the new playlist afterwards, and the saved scroll
     * position is restored each time.
     */
    private void refreshList() {
        boolean samePlaylist;
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1588494051_b9307030f7)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so playback of this list is never interrupted. pendingAutoPlay is cleared
            // even when nothing starts. Example: index 2 requested while the service is paused on
            // this list leaves playback paused and sets the field to -1.
            if (this.pendingAutoPlay >= 0) {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.pendingAutoPlay);
                }
                this.pendingAutoPlay = -1;
            } else {
                // With no pending index and no startFromFirst, the method returns here and leaves
                // startFromFirst untouched.
                if (!this.startFromFirst) {
                    return;
                }
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.startFromFirst = false;
        }
    }

    /**
     * Resolves the shuffle mode from the stored preference first. loadShuffleMode falls back to
     * SEQUENTIAL when the key is missing, so the playlist and service fallbacks apply only when
     * there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null && this.playlist != null) {
            mode = this.playlist.shuffleMode;
        } else if (mode == null && this.audioService != null) {
            mode = this.audioService.getShuffleMode();
        } else if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same resolution order as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null && this.playlist != null) {
            mode = this.playlist.repeatMode;
        } else if (mode == null && this.audioService != null) {
            mode = this.audioService.getRepeatMode();
        } else if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(0), which stores this activity's list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev625086.app601991.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs == null) {
            return null;
        }
        String repeatModeCode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(repeatModeCode);
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs == null) {
            return null;
        }
        String shuffleModeCode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
        // name.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeCode);
        return shuffleMode;
    }

    /**
     * Scrolls back to the row saved by saveListPosition. The default is row 0 when nothing has
     * been saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row fits fully on screen,
            // for example an empty list, and that is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs == null) {
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                // The player state name and current index are stored alongside the scroll row.
                // commit writes synchronously, so the values are on disk before onPause returns.
                if (this.playlist != null) {
                    String playerState = this.playlist.playerState.name();
                    editor.putString("playerState", playerState);
                    index = this.playlist.getCurrentIndex();
                    editor.putInt("currentTrack", index);
                }
                editor.commit();
            }
        }
    }

    /**
     * Puts the seek bar back to 0 and the elapsed time to 0:00. It finds the seek bar again
     * because onStop drops the reference.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * True when the service's playlist matches this activity's list, whether or not audio is
     * actually playing. The receivers and controls use it to decide whether service state belongs
     * on this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean currentPlaylistPlaying;
        if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) {
            currentPlaylistPlaying = false;
        } else {
            currentPlaylistPlaying = true;
        }
        return currentPlaylistPlaying;
    }

    /**
     * Returns false for null and for the URI stored in lastBadHtml. onPrepareDialog uses a false
     * result to skip the network metadata fetch for that stream.
     */
    boolean isDifferentHtml(String bad7Html) {
        boolean valid;
        if (bad7Html != null && !bad7Html.equals(this.lastBadHtml)) {
            valid = true;
        } else {
            valid = false;
        }
        return valid;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 system settings need no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records which sound and track are pending, then asks the user to open the system
     * write-settings screen for this package. The positive button, value -1, launches it with
     * request code 50, and onActivityResult resumes the flow from there. The negative button and a
     * cancel clear the pending request.
     */
    private void requestWriteSettings(int requestId, int index) {
        this.permissionRequest = requestId;
        this.permissionTrack = index;
        String messageText = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(messageText, (dialog, which) -> {
            switch (which) {
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI text must name this app's package, or the settings screen
                    // opens for another app.
                    Uri uri = Uri.parse("package:com.mivorio.dev625086.app601991");
                    intent.setData(uri);
                    startActivityForResult(intent, 50);
                    break;
                default:
                    this.permissionRequest = -1;
                    this.permissionTrack = -1;
            }
        }, (cancel) -> {
            this.permissionRequest = -1;
            this.permissionTrack = -1;
        });
    }

    /**
     * Second step of setting a sound: WRITE_EXTERNAL_STORAGE. requestId 1, 2 and 3 map to sound
     * kinds 1, 2 and 4. When the permission is already granted (0 is PERMISSION_GRANTED) the sound
     * is set at once and the pending state cleared. Otherwise requestId doubles as the permission
     * request code, and onRequestPermissionsResult finishes the job.
     */
    private void requestAndSetSound(int requestId, int index) {
        this.permissionRequest = requestId;
        this.permissionTrack = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int result = ContextCompat.checkSelfPermission(this, permission);
        if (result != 0) {
            String messageText;
            // If the user has refused before, an explanation dialog comes first. Only its positive
            // button, -1, starts the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                messageText = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(messageText, (dialog, which) -> {
                    switch (which) {
                        case -1:
                            ActivityCompat.requestPermissions(this, new String[] { permission }, this.permissionRequest);
                            break;
                        default:
                            this.permissionRequest = -1;
                            this.permissionTrack = -1;
                    }
                }, (cancel) -> {
                    this.permissionRequest = -1;
                    this.permissionTrack = -1;
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { permission }, requestId);
            }
        } else {
            switch (requestId) {
                case 1:
                    this.setAsSound(index, 1);
                    break;
                case 2:
                    this.setAsSound(index, 2);
                    break;
                case 3:
                    this.setAsSound(index, 4);
                    break;
            }
            this.permissionRequest = -1;
            this.permissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. A cancel,
     * such as a back press, goes to the separate cancel listener.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        int resId = android.R.string.ok;
        int resId2 = android.R.string.cancel;
        AlertDialog.Builder theBuilder = new AlertDialog.Builder(this);
        Dialog dialog = theBuilder
                .setMessage(messageText)
                .setPositiveButton(resId, onClickListener)
                .setNegativeButton(resId2, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Treats a device as a phone unless TelephonyManager reports type 0, PHONE_TYPE_NONE. A
     * missing TelephonyManager also counts as a phone.
     */
    private boolean isPhone() {
        boolean thePhone;
        TelephonyManager tManager = (TelephonyManager) this.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tManager == null) {
            thePhone = true;
        } else {
            int phoneType = tManager.getPhoneType();
            if (phoneType == 0) {
                thePhone = false;
            } else {
                thePhone = true;
            }
        }
        return thePhone;
    }

    /**
     * Tints the playback controls. backColor -1 means no colour was supplied, and the text colour
     * of the toolbar theme is used instead. When the theme has no toolbar style, primaryColor
     * keeps its earlier value. An int colour of -1 is also opaque white, so a white value passed
     * in takes the theme path too.
     */
    private void applyColors(int backColor) {
        ImageView playIcon;
        ImageView pauseIcon;
        TextView titleText;
        TextView currentTimeText;
        ImageView prevIcon;
        ImageView nextIcon;
        ImageView shuffleIcon;
        ImageView repeatIcon;
        TextView totalTimeText;
        if (backColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                backColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = backColor;
            }
        } else {
            this.primaryColor = backColor;
        }
        // The accent starts equal to the primary colour. It becomes the theme's inactive shade
        // only when a toolbar theme exists. Shuffle and repeat start in the accent shade, and
        // setShuffleIcon and setRepeatIcon switch them to primary when active.
        this.accentColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Label lookups are cached lazily. currentTimeView is also what the blink timer toggles.
     */
    private void setCurrentTime(String elapsedTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(elapsedTime);
        }
    }

    private void setTotalTime(String elapsedTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(elapsedTime);
        }
    }

    /**
     * Shows pause instead of play only when the service is playing and the service's playlist is
     * this one. Playback of another playlist leaves the play button visible here.
     */
    private void setPlayControls(boolean playing) {
        boolean hide = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (hide) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (hide) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A path counts as cached only when the cache service is bound and the file it maps to exists
     * on disk. CacheSyncTask passes the cache record's file name here.
     */
    private boolean isCachedFile(String streamUrl) {
        if (this.cacheService == null || streamUrl == null || streamUrl.length() <= 0) {
            return false;
        }
        String filename = this.cacheService.getFilePath(streamUrl);
        File downloadedFile = new File(filename);
        return downloadedFile.exists();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Receives a metadata result and shows the info dialog. The task fields are cleared at once,
     * and the dialog work is posted to handler so it runs on the activity's thread. The progress
     * dialog is removed before the info dialog is shown, and showingTrackInfo is set first so
     * onPrepareDialog fills dialog 2.
     */
    void prepareTrackInfo(AudioItem audioItem, LoadResult metaResult) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(() -> {
                this.removeDialog(3);
                this.applyTrackInfo(audioItem, metaResult);
                this.trackInfoScrollY = 0;
                this.showingTrackInfo = true;
                this.showDialog(2);
                this.isDifferentHtml(audioItem.uri);
            });
        }
    }

    /**
     * The stream details section is built only for a real metadata result. The result is compared
     * by reference with LoadResult.empty(). Artist, album and year are always blank here, so
     * onPrepareDialog hides those rows.
     */
    private void applyTrackInfo(AudioItem audioItem, LoadResult metaResult) {
        String shoutcastText;
        if (metaResult != null && metaResult != LoadResult.empty()) {
            // Example of the title: item Station and song title Track X give Station, a blank
            // line, then Track X. An empty song title leaves only Station.
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metaResult.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metaResult.getSongTitle()
                    : audioItem.title;
            StringBuilder shoutcastBuilder = new StringBuilder();
            // A non-zero streamStatus counts as online. The section then holds status, current and
            // unique listeners, peak, maximum and bitrate, one per line, with no trailing
            // separator.
            int connectStatus = metaResult.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;
            shoutcastBuilder.append(this.getString(connectStatus)).append(lineSeparator);
            shoutcastBuilder.append(this.getString(R.string.metadata_current_listeners,
                    metaResult.currentListeners, metaResult.uniqueListeners));
            shoutcastBuilder.append(lineSeparator);
            shoutcastBuilder.append(this.getString(R.string.metadata_peak_listeners, metaResult.peakListeners));
            shoutcastBuilder.append(lineSeparator);
            shoutcastBuilder.append(this.getString(R.string.metadata_max_listeners, metaResult.maxListeners));
            shoutcastBuilder.append(lineSeparator);
            shoutcastBuilder.append(this.getString(R.string.metadata_bitrate, metaResult.bitrate));
            shoutcastText = shoutcastBuilder.toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * If the menu item does not exist yet, the request is remembered in refreshSpinning and
     * onCreateOptionsMenu starts the spinner once the item appears.
     */
    private void startRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Always clears the remembered request, so a spinner asked for before the menu existed never
     * starts later.
     */
    private void stopRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Returns audio_event, the lower-cased type name with the _event suffix.
     */
    private static String getEventName() {
        String evName = "Audio".toLowerCase() + "_event";
        return evName;
    }

    /**
     * Rebuilds the playback controls from the service. The seek bar is looked up every time
     * because onStop drops it. Without a service, or when the service plays another playlist,
     * everything resets to 0:00 with the no_track title. Otherwise the seek bar range is the track
     * duration and position and times are copied over.
     */
    private void updateServiceState() {
        boolean isPlaying;
        int duration;
        String formattedDuration;
        String current;
        int currentTime;
        String formattedCurrent;
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayControls(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            current = this.getString(R.string.no_track);
            this.setTrackTitle(current);
            this.resetBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            this.seekBar.setEnabled(true);
            boolean hasSong = this.audioService.hasTrack();
            if (hasSong) {
                duration = this.audioService.getDuration();
                this.seekBar.setMax(duration);
                // The service's now-playing text replaces the title only when nothing meaningful
                // is shown, so a message set by the ERROR broadcast is not overwritten.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    current = this.audioService.getNowPlayingText();
                    this.setTrackTitle(current);
                }
                currentTime = this.audioService.getCurrentPosition();
                // A position of -1 is shown as 0; a duration of -1 is shown as 0:00.
                if (currentTime != -1) {
                    this.seekBar.setProgress(currentTime);
                    formattedCurrent = TimeFormat.format(currentTime);
                } else {
                    this.seekBar.setProgress(0);
                    formattedCurrent = "0:00";
                }
                this.setCurrentTime(formattedCurrent);
                duration = this.audioService.getDuration();
                if (duration != -1) {
                    formattedDuration = TimeFormat.format(duration);
                } else {
                    formattedDuration = "0:00";
                }
                this.setTotalTime(formattedDuration);
                isPlaying = this.audioService.isPlaying();
                // The once-a-second updater is started only while playing, and it stops on its own
                // when playback stops.
                if (isPlaying) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. Programmatic setProgress calls from the updater
                    // arrive with fromUser false and are ignored, which avoids a feedback loop.
                    if (!fromUser || audioService == null) {
                        return;
                    }
                    // Seeking is limited to this playlist's playback, but the label follows the
                    // thumb either way.
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // The play/pause buttons are set last, after the duration and listener are in place.
            isPlaying = this.audioService.isPlaying();
            this.setPlayControls(isPlaying);
        }
    }

    /**
     * Starts toggling the elapsed time label to mark a paused track.
     */
    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stops blinking and leaves the label visible, so a stop while it was hidden does not leave it
     * invisible.
     */
    private void resetBlink() {
        final int visible = View.VISIBLE;
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(visible);
        }
    }

    /**
     * Sounds can only be set when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        final String state = Environment.getExternalStorageState();
        final String mount = Environment.MEDIA_MOUNTED;
        boolean mounted = mount.equals(state);
        return mounted;
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place. Callers
     * pass the playlist field itself. When the service holds a list with different content but the
     * same identity, the current index carries over. If the service's index no longer points at
     * its current item, that item is searched for by equality, then by URI. Example: the service
     * is on index 3 but its item is now at 5 in the new list, so index 5 is set.
     */
    private void syncPlaylist(Playlist playlist) {
        if (this.audioService == null || playlist == null) {
            return;
        }
        Playlist otherPlaylist = this.audioService.getPlaylist();
        if (otherPlaylist != null) {
            // prepareComparison is called before contentEquals.
            Playlist.prepareComparison();
            if (!otherPlaylist.contentEquals(this.playlist)) {
                // A service list with different content and a different identity belongs to
                // another playlist. The method returns without touching the service.
                if (!otherPlaylist.isSameAs(playlist)) {
                    return;
                }
                int otherIndex = otherPlaylist.getCurrentIndex();
                if (otherIndex == -1 || !AudioItem.isSame(otherPlaylist.getItem(otherIndex), this.audioService.getCurrentItem())) {
                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null) {
                        otherIndex = playlist.indexOf(trackItem);
                        if (otherIndex == -1) {
                            otherIndex = playlist.indexOfUri(trackItem.uri);
                        }
                    } else {
                        otherIndex = -1;
                    }
                }
                if (playlist.isValidIndex(otherIndex)) {
                    playlist.setCurrentIndex(otherIndex);
                }
            }
            // The playback state is copied onto the new list whenever the service holds a
            // playlist, even when its content matches.
            playlist.playerState = this.audioService.getState();
        }
        this.audioService.setPlaylist(playlist);
        this.audioService.startPosition = 0;
    }

    /**
     * Plays the track at index through the service. The playlist cursor moves first, and the item
     * is read from the adapter, which shares this playlist once refreshList has run. Without an
     * item or a service the method returns, but the cursor has already moved.
     */
    private void playTrack(int index) {
        AudioItem clickedItem = null;

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (listAdapter != null) {
            clickedItem = listAdapter.getItem(index);
        }
        if (clickedItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        // The service receives the list with auto-start off. Playback then starts from the
        // explicit PLAY intent carrying TRACK_INDEX.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoStart(false);

        Intent intent = new Intent(this.audioService.getPlayAction(), null,
                this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", index);
        this.startService(intent);
        // Forces setTrackTitle to look the view up again.
        this.titleView = null;
        // serviceBinding stops onStart from binding a second time while this bind is in progress.
        if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.updateServiceState();
        }
    }

    /**
     * Asks PlaylistManager to load the saved playlist JSON, passing maxAgeMillis as its age limit.
     * The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void startLoadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1588494051_b9307030f7_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588494051_b9307030f7_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The playlist is handed over through the same static slot expandPlaylist uses, then the
     * manager is told to save it to the shared JSON file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1588494051_b9307030f7_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588494051_b9307030f7_playlist.json");
        Audioplayer_1588494051_b9307030f7_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Applies a shuffle mode to both lists, updates the icon and persists the choice. Turning
     * shuffle on reorders the activity's list in place and refreshes the rows. Turning it off only
     * changes the mode field and does not restore the old order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled on its own only when its content differs from the
            // activity's list after the shuffle above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.contentEquals(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.setShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter, and the activity's list gets it as a
     * field. The preference is what getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.setRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Refreshes both mode icons from the resolved modes. It runs after binding and after playlist
     * loads.
     */
    private void updatePlaylistModes() {
        this.setShuffleIcon(this.getShuffleMode());
        this.setRepeatIcon(this.getRepeatMode());
    }

    private void ads() {
        AdHelper.reset();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch stops a late result from posting dialog work to a destroyed
        // activity. Nulling audioService makes later callbacks take their service-is-null paths.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while metadata
     * loads. Both go through the managed-dialog calls showDialog and removeDialog, and
     * onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder theBuilder = new AlertDialog.Builder(this);
                dialog = theBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, (click, which) -> this.showingTrackInfo = false)
                        .setOnCancelListener((cancel) -> this.showingTrackInfo = false)
                        .create();
                break;
            case 3:
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes dialog 3. A later
                // showDialog(3) then builds a fresh dialog and starts a new fetch.
                progress.setOnCancelListener((cancel) -> {
                    if (this.metadataTask != null) {
                        this.metadataTask.cancel(true);
                        this.metadataTask = null;
                        this.pendingItem = null;
                        this.removeDialog(3);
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
     * For dialog 2 it fills each section and hides a heading, divider and text together when that
     * text is empty. For dialog 3 it starts the metadata fetch for pendingItem. That fetch runs on
     * every show, including after recreation with a restored pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView editView;
        super.onPrepareDialog(id, dialog);
        final View trackInfoView = this.trackInfoView;
        switch (id) {
            case 2:
                if (this.showingTrackInfo && trackInfoView != null) {
                    editView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (editView != null) {
                        String text;
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            int noTrackTitleId = R.string.track_has_no_title;
                            text = this.getString(noTrackTitleId);
                        } else {
                            text = this.trackInfoTitle;
                        }
                        editView.setText(text);
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    editView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (editView != null) {
                            editView.setText(this.trackInfoArtist);
                            editView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (editView != null) {
                            editView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    editView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (editView != null) {
                            editView.setText(this.trackInfoAlbum);
                            editView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (editView != null) {
                            editView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    editView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (editView != null) {
                            editView.setText(this.trackInfoYear);
                            editView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (editView != null) {
                            editView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    editView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (editView != null) {
                            editView.setText(this.trackInfoShoutcast);
                            editView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (editView != null) {
                            editView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    editView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (editView != null) {
                            editView.setText(this.trackInfoDescription);
                            editView.setVisibility(View.VISIBLE);
                            // The scroll is posted because the new text has not been laid out yet,
                            // so an immediate scrollTo could be clamped. It runs only when a
                            // description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(() -> scrollView.scrollTo(0, this.trackInfoScrollY));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (editView != null) {
                            editView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    MetadataTask.Listener listener;
                    // A live stream with a URI other than lastBadHtml gets a network metadata
                    // task. For a matching URI the dialog opens at once with an empty result, so
                    // only the title and description appear.
                    if (pendingItem.type.isLiveStream()) {
                        String bad7Html = pendingItem.uri;
                        if (this.isDifferentHtml(bad7Html)) {
                            this.pendingItem = pendingItem;
                            listener = new Audioplayer_1588494051_b9307030f7$16(this, pendingItem);
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            this.metadataTask = streamTask;
                            streamTask.execute(new String[]{pendingItem.uri});
                        } else {
                            LoadResult emptyResult = LoadResult.empty();
                            this.prepareTrackInfo(pendingItem, emptyResult);
                        }
                    } else {
                        this.pendingItem = pendingItem;
                        listener = new MetadataTask.Listener() {
                            @Override
                            public final void onResult(LoadResult result) {
                                prepareTrackInfo(pendingItem, result);
                            }
                        };
                        // Files packed in the app's assets are read through a file descriptor, and
                        // any other item by its URI with LocalMetadataTask.
                        boolean assetFile = pendingItem.isAsset();
                        if (assetFile) {
                            AssetFileDescriptor assetDescriptor;
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            this.metadataTask = assetTask;
                            try {
                                String assetName = pendingItem.uri;
                                String assetDir = (this.playlist != null) ? this.playlist.folder : null;
                                // The asset path is prefixed with the playlist folder when one is
                                // set. Example: folder tracks and URI a.mp3 give tracks/a.mp3.
                                if (assetDir != null && !"".equals(assetDir)) {
                                    assetName = assetDir + "/" + assetName;
                                }
                                assetDescriptor = this.getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.metadataTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(() -> {
                                        LoadResult failResult = LoadResult.empty();
                                        this.prepareTrackInfo(pendingItem, failResult);
                                    });
                                }
                            }
                        } else {
                            LocalMetadataTask fileTask = new LocalMetadataTask(listener);
                            this.metadataTask = fileTask;
                            fileTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(() -> this.removeDialog(3));
                }
                break;
        }
    }

    /**
     * Sets up the screen in order: music controls, click wiring, the list, restored dialog and
     * title state, the auto-play index, then the playlist. An expandable playlist is loaded
     * asynchronously through PlaylistManager; any other is built here from the resource arrays.
     * Binding waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle savedState = savedInstanceState;
        final Context context = this;
        localBroadcast = LocalBroadcastManager.getInstance(context);
        this.setToolbarTitle(R.string.Audioplayer_1588494051_b9307030f7_activity_title);
        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout.
            musicControlsStub.setInflatedId(-1);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoPending;
        if (savedState != null) {
            trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedState.getString("LastBad7Html");
            // A restored pendingItem means a fetch was interrupted, which counts as pending track
            // info and affects the cache age below.
            this.pendingItem = savedState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            this.pendingAutoPlay = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.startFromFirst = false;
        // If the manager is already loading, for example across a rotation, no second load starts.
        // The result reaches the receiver registered in onStart.
        boolean running = Audioplayer_1588494051_b9307030f7_PlaylistManager.isLoading(this);
        if (!running) {
            this.playlistExpandable = Playlist.isExpandable(context, R.array.Audioplayer_1588494051_b9307030f7_track_types, R.array.Audioplayer_1588494051_b9307030f7_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // A cached playlist may be up to one day old unless the track info dialog is being restored
                long maxAgeMillis = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                // Example: a normal launch passes 86400000 ms, one day. Restoring the info dialog
                // passes 0.
                this.startLoadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.contentId = "Audioplayer_1588494051_b9307030f7/playlist_19";
                expander = expander.addTracks(this, R.array.Audioplayer_1588494051_b9307030f7_track_files, R.array.Audioplayer_1588494051_b9307030f7_track_titles, R.array.Audioplayer_1588494051_b9307030f7_track_descriptions, R.array.Audioplayer_1588494051_b9307030f7_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // The same content id as expandPlaylist, so lists from both paths carry the same
                // identity.
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // After recreation the expandable and refresh flags come from the saved state, so they
            // are recomputed only on a fresh start.
            if (savedState == null) {
                boolean isExpandable = Playlist.isExpandable(context, R.array.Audioplayer_1588494051_b9307030f7_track_types, R.array.Audioplayer_1588494051_b9307030f7_track_files);
                this.playlistExpandable = isExpandable;
                this.needsRefresh = isExpandable;
            }
            // A running expansion turns the spinner back on; it is deferred until the menu exists.
            if (Audioplayer_1588494051_b9307030f7_PlaylistManager.isExpanding(this)) {
                this.startRefresh();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust playback
        // volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Theme colours until onToolbarSwatchReady supplies palette colours.
        this.applyColors(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is stored on every pause, so refreshList can restore it after a restart
        // or reload.
        this.saveListPosition();
        this.retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        Object customNonConfig = super.onRetainCustomNonConfigurationInstance();
        return customNonConfig;
    }

    /**
     * Stores the dialog, title, spinner and playlist flags under the keys onCreate reads. The
     * scroll offset is taken from the live dialog only while it is showing. Otherwise no offset is
     * written, and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's saved status. EXPANDED expands again and SAVED reloads with a one-day age limit,
     * while any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            this.ads();
            final PlaylistStatus playlistStatus = Audioplayer_1588494051_b9307030f7_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1*60*60*24*1000;
                this.startLoadPlaylist(maxAgeMillis);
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

    /**
     * Binds both services, registers the three local receivers and refreshes the controls. The
     * AudioService bind is skipped while one is bound or in flight. The controls are refreshed
     * before the connection arrives, so they first show the stopped state.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev625086.app601991.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The return value of bindService is stored directly, so a refused bind is retried on
            // the next start.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // All receivers use LocalBroadcastManager, so only broadcasts sent inside this app reach
        // them. Each is created once per start and removed in onStop.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev625086.app601991.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.updateServiceState();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the sync task, unbinds both services, unregisters the receivers and drops the cached views.
     * A bind still in flight is also unbound, via serviceBinding, so a late connection does not
     * arrive after stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audioplayer_1588494051_b9307030f7_PlaylistManager.isSaving(this)) {
                this.savePlaylistToFile();
            }
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropped views are looked up again on the next start, which is safe if the layout has
        // been recreated.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefresh();
    }

    /**
     * Handles the control buttons. Next and previous go to the service only when it plays this
     * playlist. Otherwise they move the list's own cursor and refresh the rows without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.indicator_repeat:
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
                break;
            case R.id.indicator_shuffle:
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.next:
                if (this.isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass());
                    this.startService(nextIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.prev:
                if (this.isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            case R.id.pause:
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            case R.id.play:
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    // Play starts at the list's current index, or 0 without a playlist, and asks
                    // for player type 0.
                    intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    AnalyticsHelper.logEvent("Audio", "Play",
                            "Audioplayer_1588494051_b9307030f7");
                }
                break;
        }
    }

    /**
     * textColor goes straight to applyColors, where -1 falls back to the theme. The controls
     * background changes only when a real background colour arrives.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        if (backColor != -1) {
            this.toolbarColor = backColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(textColor);
    }

    /**
     * Builds the options menu. The share item becomes an always-visible action or is removed. The
     * refresh item is kept only for expandable playlists, and a spinner requested earlier is
     * replayed now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu theMenu) {
        MenuItem shareItem;
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, theMenu);
        if (this.showShareAction) {
            shareItem = theMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            theMenu.removeItem(R.id.share);
        }
        if (this.needsRefresh) {
            this.refreshItem = theMenu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefresh();
            }
        } else {
            int removeId = R.id.refresh;
            this.refreshItem = null;
            theMenu.removeItem(removeId);
        }
        boolean thisOne = super.onCreateOptionsMenu(inflater, theMenu, true);
        return thisOne;
    }

    /**
     * Dispatches the options menu. The shuffle items leave handled false, so the base class also
     * receives them. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String eventAction;
        Intent messageIntent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                // The scroll row is saved first, so refreshList can return to it when the expanded
                // list arrives.
                this.expandPlaylist();
                eventAction = "Refresh";
                Audioplayer_1588494051_b9307030f7.getEventName();
                this.getActivityTitleForAnalytics();
                AnalyticsHelper.logEvent("Audio", eventAction,
                        "Audioplayer_1588494051_b9307030f7");
                handled = true;
                break;
            case R.id.share:
                String messageString = "";
                // Share text comes from the service's now-playing text unless that is no_track,
                // with a web URI appended. Without a track it falls back to the list's current
                // item, then to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(this.getString(R.string.no_track))) {
                        messageString = this.getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = this.audioService.getCurrentItem();
                    if (item1 != null && item1.hasWebUri()) {
                        String link;
                        boolean messageHasText = messageString.length() > 0;
                        if (messageHasText) {
                            link = messageString + " ";
                            messageString = link;
                        }
                        link = messageString + item1.uri;
                        messageString = link;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem album = this.playlist.getCurrentItem();
                    messageString = this.buildNowPlayingText(album);
                }
                boolean missingMessage = messageString.length() == 0;
                if (missingMessage) {
                    String appName = AdStatusHelper.getAppName(this, this.statusCode);
                    messageString = this.getString(R.string.listening_to, appName);
                }
                messageIntent = new Intent(Intent.ACTION_SEND);
                messageIntent.setType("text/plain");
                messageIntent.putExtra(Intent.EXTRA_TEXT, messageString);
                this.startActivity(messageIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    messageIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(messageIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            boolean thisOne = super.onOptionsItemSelected(item);
            handled = thisOne;
        }
        return handled;
    }

    /**
     * Checks the submenu entries that match the resolved shuffle and repeat modes before the menu
     * shows. Repeat defaults to the off entry for OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu items = shuffleMode.getSubMenu();
            if (items != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                MenuItem repeatOption;
                int itemId = -1;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                repeatOption = items.findItem(itemId);
                if (repeatOption != null) {
                    final boolean checked = true;
                    repeatOption.setChecked(checked);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu items = repeatMode.getSubMenu();
            if (items != null) {
                MenuItem repeatOption;
                Playlist.RepeatMode mode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                repeatOption = items.findItem(itemId);
                if (repeatOption != null) {
                    final boolean checked = true;
                    repeatOption.setChecked(checked);
                }
            }
        }
        boolean thisOne = super.onPrepareOptionsMenu(menu);
        return thisOne;
    }

    /**
     * Negative positions are ignored. Any other position plays that track and logs a Play event.
     */
    @Override
    public void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        final String action = "Play";
        Audioplayer_1588494051_b9307030f7.getEventName();
        this.getActivityTitleForAnalytics();
        AnalyticsHelper.logEvent("Audio", action,
                "Audioplayer_1588494051_b9307030f7");
    }

    /**
     * Builds a track's context menu. The group id encodes the action (1 ringtone, 2 notification,
     * 3 alarm, 4 share, 6 track info), and the item id carries the track index, which
     * onContextItemSelected decodes. An invalid index adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item = null;
        boolean isItem = this.playlist != null && this.playlist.isValidIndex(index);
        if (isItem) {
            item = this.playlist.getItem(index);
        } else {
            return;
        }
        String title;
        if (item != null) {
            title = item.title;
            menu.setHeaderTitle(title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            int titleId = R.string.audio_context_menu_title;
            menu.setHeaderTitle(titleId);
        }
        // The ringtone entry also needs telephony, matching the check in setAsSound.
        boolean canRingtone = this.showRingtoneItems && this.isPhone();
        if (canRingtone) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationItems) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmItems) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.showShareItem) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the menu group as the action and the item id as the track index. An item id of -1
     * and unknown groups go to the base class; every handled group returns true. Sound groups
     * first need write-settings access and then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int ring = 1;
        final int notify = 2;
        final int alarm = 3;
        final int share = 4;
        final int trackInfo = 6;
        final int cacheAndPlay = 11;
        final int download = 12;
        final int cancel = 13;
        final int play = 14;
        final int playSelected = 15;
        final int pause = 16;
        final int stop = 17;
        final int rewind = 18;
        final int delete = 19;
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case ring:
                if (this.showRingtoneItems) {
                    if (this.canWriteSettings()) {
                        this.requestAndSetSound(ring, trackIndex);
                    } else {
                        this.requestWriteSettings(ring, trackIndex);
                    }
                }
                break;
            case notify:
                if (this.showNotificationItems) {
                    if (this.canWriteSettings()) {
                        this.requestAndSetSound(notify, trackIndex);
                    } else {
                        this.requestWriteSettings(notify, trackIndex);
                    }
                }
                break;
            case alarm:
                if (this.showAlarmItems) {
                    if (this.canWriteSettings()) {
                        this.requestAndSetSound(alarm, trackIndex);
                    } else {
                        this.requestWriteSettings(alarm, trackIndex);
                    }
                }
                break;
            case share:
                if (this.showShareItem) {
                    Intent theIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            String text = this.buildNowPlayingText(item);
                            // An empty share text is replaced by the listening_to string with the
                            // app name.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to,
                                        AdStatusHelper.getAppName(this, this.statusCode));
                            }
                            theIntent = new Intent(Intent.ACTION_SEND);
                            theIntent.setType("text/plain");
                            theIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    if (theIntent != null) {
                        this.startActivity(theIntent);
                    }
                }
                break;
            case trackInfo:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        // Setting pendingItem before showDialog(3) matters, because
                        // onPrepareDialog for dialog 3 reads it to start the fetch.
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            case cacheAndPlay:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    // Caching applies only to remote, non-live items. The download carries a
                    // PendingIntent that asks AudioService to play this track index, with the
                    // playlist id and a PendingIntent that reloads the saved playlist JSON.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so they
                        // are not matched and reused as one.
                        int reqId = IdGenerator.next();
                        Playlist targetPlaylist = this.playlist;
                        String targetTitle = item.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev625086.app601991.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_ID",
                                    targetPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1588494051_b9307030f7_PlaylistManager.getActionPrefix());
                        if (targetTitle != null && !targetTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.TITLE", targetTitle);
                        }
                        Intent loadIntent = Audioplayer_1588494051_b9307030f7_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1588494051_b9307030f7_playlist.json");
                        playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqId, playIntent, 0);
                        if (pendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(cacheIntent);
                            }
                            Audioplayer_1588494051_b9307030f7.getEventName();
                            this.getActivityTitleForAnalytics();
                            AnalyticsHelper.logEvent("Audio", "Play",
                                    "Audioplayer_1588494051_b9307030f7");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case download:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        } else {
                            this.cacheService.download(item.uri);
                        }
                    }
                }
                break;
            case cancel:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case play:
            case playSelected:
                this.playTrack(trackIndex);
                Audioplayer_1588494051_b9307030f7.getEventName();
                this.getActivityTitleForAnalytics();
                AnalyticsHelper.logEvent("Audio", "Play",
                        "Audioplayer_1588494051_b9307030f7");
                break;
            case pause:
                // Pause and stop act only when the chosen row is the service's current track in
                // this playlist.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass()));
                }
                break;
            case stop:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
                break;
            case rewind:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // On the playing track, rewinding seeks the service to 0. For any other track
                    // it only resets the stored cache position, which needs the cache service.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case delete:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev625086.app601991.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. canWriteSettings is rechecked
     * instead of resultCode, and on success the pending sound continues to the storage permission
     * step.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (this.permissionRequest != -1 && this.permissionTrack != -1) {
                        requestAndSetSound(this.permissionRequest, this.permissionTrack);
                    }
                } else {
                    this.permissionRequest = -1;
                    this.permissionTrack = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the requestId values from requestAndSetSound, mapped to sound
     * kinds 1, 2 and 4. The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean granted = false;
        switch (requestCode) {
            case 1:
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted) {
                    this.setAsSound(this.permissionTrack, 1);
                }
                break;
            case 2:
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted) {
                    this.setAsSound(this.permissionTrack, 2);
                }
                break;
            case 3:
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted) {
                    this.setAsSound(this.permissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequest = -1;
        this.permissionTrack = -1;
    }

    /**
     * Runs off the main thread and reconciles every cache record of the playlist with the disk and
     * with the service. A downloaded flag without a file is cleared, and a DOWNLOADED state is
     * promoted or reset by file existence. Queued items start downloading when the network allows
     * it. Stale PLAYING or STREAMING states become STOPPED, and the current track gets its live
     * state. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1588494051_b9307030f7 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objectArray) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean playing = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // An empty item stands in for the current item when the service plays another
                    // playlist, so every row gets a sameTrack value to compare.
                    final AudioItem playingItem = playing ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop checks for cancellation on each item, so onStop stops it between
                    // tracks.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String preferredName = item.uri;
                            boolean sameTrack = item.isSameTrack(playingItem);
                            if (this.activity.cacheService.contains(preferredName)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(preferredName);
                                if (cacheItem.downloaded) {
                                    // A cached flag survives only while the file still exists.
                                    // Otherwise the flag is cleared.
                                    if (!this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.cacheService.setComplete(preferredName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.cacheService.setComplete(preferredName, true);
                                    } else {
                                        this.activity.cacheService.setState(preferredName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !sameTrack)) {
                                    this.activity.cacheService.setState(preferredName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playing && sameTrack) {
                                CacheItem.CacheState busyState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        busyState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        busyState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps
                                    // whatever state the checks above gave it.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    busyState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setState(preferredName, busyState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only disk reconciliation runs. Download queues
                    // and playback states are left as they are.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String preferredName = item.uri;
                            if (this.activity.cacheService.contains(preferredName)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(preferredName);
                                if (cacheItem.downloaded) {
                                    if (this.activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setComplete(preferredName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.cacheService.setComplete(preferredName, true);
                                    } else {
                                        this.activity.cacheService.setState(preferredName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object flag) {
            Boolean changed = (Boolean) flag;
            // Rows are redrawn only when the task ran to completion, something changed and the
            // list still exists.
            final boolean ok = !this.isCancelled() && changed && activity.recyclerView != null;
            if (ok) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
        }
    }

    /**
     * Applies PlaylistManager results. A loaded or expanded playlist replaces the field but keeps
     * the user's current shuffle and repeat modes, is synced with the service and shown. A failed
     * load triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service should adopt the new list is decided before the field is
                // replaced, so it compares against the old list.
                boolean play = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
                        playlist));
                Playlist.RepeatMode repeatMode = Audioplayer_1588494051_b9307030f7.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1588494051_b9307030f7.this.getShuffleMode();
                Playlist otherPlaylist = Audioplayer_1588494051_b9307030f7_PlaylistManager.getLoadedPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();
                    updatePlaylistModes();
                    // A freshly loaded list is written back at once. The expanded branch below
                    // does not save, because expandPlaylist asked the manager to save after
                    // expanding.
                    savePlaylistToFile();

                    if (play) {
                        Audioplayer_1588494051_b9307030f7.this.audioService.setPlaylist(playlist);
                        Audioplayer_1588494051_b9307030f7.this.audioService.startPosition = 0;
                    }
                    updateServiceState();

                    boolean paused = Audioplayer_1588494051_b9307030f7.this.audioService != null
                            && Audioplayer_1588494051_b9307030f7.this.isCurrentPlaylistPlaying()
                            && Audioplayer_1588494051_b9307030f7.this.audioService.getState()
                            == AudioService.PlaybackState.Paused;
                    if (paused) {
                        Audioplayer_1588494051_b9307030f7.this.startBlink();
                    }
                }
            } else {
                if ("com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        boolean play = audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                        Playlist.RepeatMode repeatMode = Audioplayer_1588494051_b9307030f7.this.getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = Audioplayer_1588494051_b9307030f7.this.getShuffleMode();
                        Playlist otherPlaylist = Audioplayer_1588494051_b9307030f7_PlaylistManager
                                .getLoadedPlaylist();
                        if (otherPlaylist != null) {
                            playlist = otherPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            syncPlaylist(playlist);
                            refreshList();
                            updatePlaylistModes();

                            if (play) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        stopRefresh();
                    } else {
                        if ("com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action)) {
                        } else {
                            if ("com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager.broadcast.ERROR"
                                    .equals(action)) {
                                final String status = intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS");
                                if (status != null) {
                                    // valueOf throws IllegalArgumentException if STATUS is not a
                                    // PlaylistStatus constant name.
                                    PlaylistStatus listStatus = PlaylistStatus.valueOf(status);
                                    switch (listStatus) {
                                        case ERROR_EXPANDING:
                                            stopRefresh();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
     * holds this activity's playlist, so errors and titles from other playlists never reach this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ignore = !Audioplayer_1588494051_b9307030f7.this.isCurrentPlaylistPlaying();
            if (ignore) {
                return;
            }
            if ("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an AudioService.PlaybackState constant name. valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for any
                // other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and zero progress before a position exists.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = Audioplayer_1588494051_b9307030f7.this.audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        Audioplayer_1588494051_b9307030f7.this.setPlayControls(true);
                        Audioplayer_1588494051_b9307030f7.this.resetBlink();
                        if (Audioplayer_1588494051_b9307030f7.this.seekBar != null) {
                            Audioplayer_1588494051_b9307030f7.this.seekBar.setProgress(0);
                        }
                        String initialTime = "0:00";
                        Audioplayer_1588494051_b9307030f7.this.setCurrentTime(initialTime);
                        break;
                    case Stopped:
                        boolean hasVisibleTitle;
                        Audioplayer_1588494051_b9307030f7.this.resetProgress();
                        Audioplayer_1588494051_b9307030f7.this.setPlayControls(false);
                        Audioplayer_1588494051_b9307030f7.this.resetBlink();
                        if (Audioplayer_1588494051_b9307030f7.this.statusText != null) {
                            boolean isNoTrackTitle = statusText
                                    .equals(getString(R.string.no_track));
                            hasVisibleTitle = !isNoTrackTitle;
                        }
                        else {
                            hasVisibleTitle = false;
                        }
                        // On stop a real title is blanked, while the no_track text is left in
                        // place.
                        if (hasVisibleTitle) {
                            String text = "";
                            Audioplayer_1588494051_b9307030f7.this.setTrackTitle(text);
                        }
                        break;
                    case Playing:
                        // Playing rebuilds everything from the service, which also starts the
                        // once-a-second updater.
                        Audioplayer_1588494051_b9307030f7.this.updateServiceState();
                        Audioplayer_1588494051_b9307030f7.this.setPlayControls(true);
                        Audioplayer_1588494051_b9307030f7.this.resetBlink();
                        break;
                    case Paused:
                        Audioplayer_1588494051_b9307030f7.this.setPlayControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, which may show per-track playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (Audioplayer_1588494051_b9307030f7.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev625086.app601991.extra.SEEK_POSITION", 0);
                    Audioplayer_1588494051_b9307030f7.this.seekBar.setProgress(seekPosition);
                    String timeText = TimeFormat.format(seekPosition);
                    Audioplayer_1588494051_b9307030f7.this.setCurrentTime(timeText);
                }
            } else if ("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.NOW_PLAYING_TEXT");
                boolean noText = nowPlayingText == null || nowPlayingText.length() == 0;
                // Missing text becomes no_track. While the service is stopped, new text blanks the
                // title instead, unless the no_track text is currently showing.
                if (noText) {
                    nowPlayingText = Audioplayer_1588494051_b9307030f7.this.getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    boolean hasTitle = Audioplayer_1588494051_b9307030f7.this.statusText != null;
                    if (hasTitle) {
                        String noTrackText = Audioplayer_1588494051_b9307030f7.this.getString(R.string.no_track);
                        hasTitle = !Audioplayer_1588494051_b9307030f7.this.statusText.equals(noTrackText);
                    }
                    if (hasTitle) {
                        nowPlayingText = "";
                    }
                }
                Audioplayer_1588494051_b9307030f7.this.setTrackTitle(nowPlayingText);

            } else {
                if ("com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                } else {
                    if ("com.mivorio.dev625086.app601991.broadcast.ERROR"
                            .equals(action)) {
                        // A service error message replaces the title line. Later titles overwrite
                        // it only when updateServiceState finds nothing meaningful shown.
                        String message = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String resultId = "com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET";
            if (resultId.equals(action)) {

            } else {
                resultId = "com.mivorio.dev625086.app601991.SetRingtoneService.ERROR";
                if (resultId.equals(action)) {

                }
            }
        }
    }
}
