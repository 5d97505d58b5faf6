/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and drives playback through
 * a bound AudioService, with downloads handled by a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them,
 * so service updates reach the UI only while the activity is started. The playlist is either built
 * directly from resource arrays or loaded, expanded and saved by a playlist manager service, which
 * reports back through PlaylistManagerReceiver. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local and the service playlist, and a CacheSyncTask
 * reconciles cache records with files on disk after the cache service connects.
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
 * Serves as its own click listener for the transport and mode buttons and as the adapter's
 * track-click and context-menu listener, so PlaylistAdapter calls back into onTrackClicked and
 * onCreateTrackContextMenu with row positions.
 */
public class Audioplayer_1588494064_b7382d0f2a extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Walks the activity's playlist on a background thread and brings each cache record in line with
   * the file on disk and, when the audio service is bound, with the service's live playback state.
   * It returns true when it changed a record, and onPostExecute then rebinds the list so rows show
   * the new cache states.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Must be assigned before execute(), as cacheConnection does; doInBackground dereferences it
     * with no null check.
     */
    Audioplayer_1588494064_b7382d0f2a activity;

    @Override
    protected Boolean doInBackground(Void ... params) {
      boolean result = false;

      // Without both a playlist and a bound cache service nothing is reconciled, result stays
      // false and the list is not refreshed.
      if (activity.playlist != null && activity.cacheService != null) {
        result = false;
        // Read once per run, so a network change during the loop takes effect on the next sync,
        // not this one.
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          // Compares this screen's list with the service's list; when they differ, currentItem is
          // AudioItem.empty(), so isCurrentTrack is expected to be false for every row and no row
          // takes the live playback state.
          boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem =
            isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int maxTrack = activity.playlist.size();
          for (int i = 0; i < maxTrack; i++) {
            // Checked before each track so a cancel from onStop stops the walk between items
            // instead of finishing the whole list.
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              boolean isCurrentTrack = item.isSameTrack(currentItem);

              // Tracks with no cache record skip the file checks and the download and stop
              // handling, but still reach the live playback update below.
              if (activity.cacheService.contains(fromUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                // A record flagged downloaded whose file is gone is reset to not complete and
                // counts as a change; a file that still exists leaves the record as it is.
                if (cacheItem.downloaded) {
                  boolean fileExists = false;
                  // With no filename recorded, fileExists stays false and a downloaded record is
                  // cleared.
                  if (activity.cacheService != null
                      && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String filename = activity.cacheService.getFilePath(cacheItem.fileName);
                    File file = new File(filename);
                    if (file.exists()) {
                      fileExists = true;
                    }
                  }

                  if (!fileExists) {
                    activity.cacheService.setComplete(fromUri, false);
                    result = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A record in the DOWNLOADED state that lacks the downloaded flag is finalized:
                  // with the file present it is marked complete, otherwise it falls back to NONE,
                  // and either outcome counts as a change.
                  boolean fileExists = false;
                  if (activity.cacheService != null
                      && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String filename = activity.cacheService.getFilePath(cacheItem.fileName);
                    File file = new File(filename);
                    if (file.exists()) {
                      fileExists = true;
                    }
                  }

                  if (fileExists) {
                    activity.cacheService.setComplete(fromUri, true);
                  }
                  else {
                    activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                  }

                  result = true;
                }

                CacheItem.CacheState currentState = cacheItem.state;
                // A queued track starts downloading only when the network allows it and the item
                // is a downloadable, non-live track; otherwise it stays queued for a later sync.
                if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                }
                else if (currentState == CacheItem.CacheState.PLAYING
                    || currentState == CacheItem.CacheState.STREAMING) {
                  // A record left in PLAYING or STREAMING is moved to STOPPED when the service is
                  // on another playlist or another track, so a stale playing marker does not stay
                  // on the row.
                  if (!isPlaylistPlaying || !isCurrentTrack) {
                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                    result = true;
                  }
                }
              }

              // For the service's current track the record mirrors the live state: STREAMING or
              // PLAYING while audio plays, PAUSED while paused; nothing is written when the
              // service is in neither state.
              if (isPlaylistPlaying && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                  }

                  result = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);

                  result = true;
                }
              }
            }
          }
        }
        else {
          // With no audio service bound, only the file checks run; a downloaded record with its
          // file present and records in other states are skipped by continue, so result turns true
          // only when a record was rewritten.
          int maxTrack = activity.playlist.size();
          for (int i = 0; i < maxTrack; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;

              if (activity.cacheService.contains(fromUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                if (cacheItem.downloaded) {
                  boolean fileExists = false;
                  if (activity.cacheService != null
                      && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String filename = activity.cacheService.getFilePath(cacheItem.fileName);
                    File file = new File(filename);
                    if (file.exists()) {
                      fileExists = true;
                    }
                  }

                  if (!fileExists) {
                    activity.cacheService.setComplete(fromUri, false);
                  }
                  else {
                    continue;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if (activity.cacheService != null
                      && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String filename = activity.cacheService.getFilePath(cacheItem.fileName);
                    File file = new File(filename);
                    if (file.exists()) {
                      fileExists = true;
                    }
                  }

                  if (fileExists) {
                    activity.cacheService.setComplete(fromUri, true);
                  }
                  else {
                    activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                  }
                }
                else {
                  continue;
                }

                result = true;
              }
            }
          }
        }
      }
      else {
        if (activity.playlist != null && activity.cacheService == null) {
        }
      }

      return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // The adapter is rebound only when the task ran to completion and changed something; a
      // cancelled task leaves the list untouched.
      if (!isCancelled()) {
        if (result && activity.recyclerView != null) {
          RecyclerView.Adapter a = activity.recyclerView.getAdapter();
          if (a != null) {
            a.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the audio service's local broadcasts while registered between onStart and onStop.
   * Every broadcast is dropped unless this screen's playlist is the one the service holds, so
   * playback started from another list does not touch this screen's controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaylistPlaying()) {
        return;
      }

      if ("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED".equals(action)) {
        String state =
            intent.getStringExtra("com.mivorio.dev625086.app601991.extra.STATE");
        intent.getIntExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
        // Enum valueOf throws IllegalArgumentException for a name outside PlaybackState and
        // NullPointerException when the STATE extra is missing, so senders of STATE_CHANGED have
        // to include a valid state name.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState) {
          // Playing refreshes the whole player block, including seek bar range, times and the
          // once-a-second progress updater, before swapping to the pause button and stopping the
          // current-time blink.
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            resetTitleBlink();
            break;
          // Paused makes the current-time label blink through the BlinkTimer until a later
          // Playing, Preparing or Stopped stops it.
          case Paused:
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;
          // Preparing shows the upcoming track's text at once and zeroes the bar and time while
          // the player loads, so the old track's position is not left on screen.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            resetTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped clears the title unless it already reads the no-track string, so the
          // placeholder set by updatePlayerUi is kept rather than blanked.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            resetTitleBlink();
            if (statusText != null &&
                !statusText.equals(getString(com.mivorio.dev625086.app601991.R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }

        // Rebinds the list after every state change so the rows reflect the new playback state.
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED".equals(action)) {
        // Moves the bar and the current-time label to the SEEK_POSITION extra, which defaults to 0
        // when absent.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.mivorio.dev625086.app601991.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormat.format(pos));
        }
      }
      else if ("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText =
            intent.getStringExtra("com.mivorio.dev625086.app601991.extra.NOW_PLAYING_TEXT");
        // A missing or empty text falls back to the no-track string; a non-empty text is blanked
        // when the service reports Stopped and the title is not already the no-track string,
        // matching the Stopped branch above.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(com.mivorio.dev625086.app601991.R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }

        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev625086.app601991.broadcast.ERROR".equals(action)) {
        // Only a non-null message replaces the title; buttons and seek bar keep their current
        // state.
        String message =
            intent.getStringExtra("com.mivorio.dev625086.app601991.extra.ERROR_MESSAGE");

        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev625086.app601991.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives results from the playlist manager service. LOADED and EXPANDED both adopt the
   * manager's current playlist, re-apply the modes in effect, sync it to the audio service and
   * rebind the list; NOT_LOADED falls back to a full expand, and an expand error stops the refresh
   * animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // updateService stays true only when the service is bound and holds either no list or one
        // equal to the old local list. It is computed before playlist is replaced, so the
        // comparison is made against the list being swapped out.
        boolean updateService = true;
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }

        // Read before the swap so the incoming playlist takes the modes in effect now instead of
        // whatever modes it carries.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audioplayer_1588494064_b7382d0f2a_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist is called after playlist is reassigned, so it finds the service's
          // current track in the new list before the adapter is rebound.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // Writes the reloaded list back through the manager so the re-applied modes are stored
          // with it.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlayerUi();
          // A reload can arrive while playback is paused; the blink is restarted so the paused
          // state stays visible.
          if (audioService != null && isPlaylistPlaying()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTitleBlink();
          }
        }
      }
      else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // A load that returned nothing triggers a full expand from the resource arrays, which also
        // starts the refresh animation.
        expandPlaylist();
      }
      else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean updateService = true;
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expanded = Audioplayer_1588494064_b7382d0f2a_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Stops the refresh animation whether or not an expanded playlist came back.
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      }
      else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // Failures arrive as a PlaylistStatus name; valueOf throws on a name outside the enum, and
        // only ERROR_EXPANDING stops the refresh animation.
        String statusName =
            intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          if (status == PlaylistStatus.ERROR_EXPANDING) {
            stopRefreshAnimation();
          }
        }
      }
    }
  }

  private static boolean initialized = true;

  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker =
      new MivorioActivity.ParentChecker();

  /**
   * Last primary swatch color from onToolbarSwatchReady, used as the background of the music
   * controls.
   */
  private int toolbarColor;

  /**
   * Created each time the cache service connects, cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * The track info fields hold the dialog's content so onSaveInstanceState can store them and
   * onPrepareDialog can fill the dialog again after a recreate.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; set before the progress dialog is shown, cleared when the
   * fetch ends, fails or is cancelled, and restored across a recreate from the saved state.
   */
  AudioItem pendingTrackItem;
  /**
   * Running metadata fetch, if any; cancelled from the progress dialog's cancel listener and in
   * onDestroy.
   */
  MetadataTask trackInfoTask;
  /**
   * URL that isNewBadHtml compares against; live-stream info is fetched again only for a URL that
   * differs from this one. Saved and restored with the instance state.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a list that the playlist manager has to expand; decides
   * whether onCreate loads from file, onRestart resyncs and onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to be played once the service connects or the playlist view refreshes;
   * onServiceConnected and refreshPlaylistView clear it after acting on it.
   */
  private boolean pendingAutoPlay;
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu runs, and again when the refresh item is removed;
   * startRefreshAnimation defers through startProgressWhenReady while it is null.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh started before the menu existed so onCreateOptionsMenu can start the
   * animation; kept across recreation.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is up; reset by its OK and cancel handlers and saved so a
   * recreate reopens with fresh data.
   */
  boolean showingTrackInfo;
  /**
   * The list this screen shows; replaced by the resource build, by manager broadcasts, or by the
   * service's own instance when the two are equal.
   */
  private Playlist playlist;
  private StreamMetadataTask infoLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Passed to AdStatusHelper.getAppName when share text has to fall back to the app name.
   */
  int currentPlayerType = -1;
  /**
   * Together with permissionTrackIndex, the sound request and track waiting on a permission; -1 in
   * both means nothing is pending. They carry the request across the write-settings screen and the
   * runtime prompt and are cleared once it is handled or refused.
   */
  private int permissionType = -1;
  private int permissionTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;

  /**
   * One Toast reused by showToast, so repeated mode changes update a single toast instead of
   * creating a new one each time.
   */
  private Toast toast = null;

  /**
   * Tints for the control icons and time labels; applyToolbarColors replaces both from the toolbar
   * theme or swatch.
   */
  private int activeTint = 0xdfffffff;
  private int inactiveTint = 0xdfffffff;

  /**
   * Decide which sound and share entries the context menu offers; each is checked again when its
   * entry is chosen.
   */
  private boolean showRinktoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = false;
  private boolean showShareAction = false;

  /**
   * Flipped on every blinker tick to alternate the current-time label between visible and
   * invisible.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Built on the main thread with the activity, so metadata callbacks post dialog and toast work
   * through it onto that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Polls the service once a second while it plays, rescheduling itself on the seek bar; it stops
   * rescheduling as soon as the service stops playing or the bar is null, and updatePlayerUi posts
   * it again.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run()
    {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();

          if (position != -1) {
            seekBar.setProgress(position);

            String text = TimeFormat.format(position);
            setCurrentTimeText(text);
          }
          else {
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
   * Track index from the starting intent's AutoPlayTrack extra, -1 for none; played once the
   * service connects or the playlist view refreshes, then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Display rotation captured in onCreate.
   */
  private int lastRotationValue = -1;
  private AudioService audioService;
  /**
   * serviceBound turns true on connect, while serviceBinding is set when bindService is called so
   * onStart does not bind again while a connection is pending; onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Holds bindService's return value, so it is true from the bind request on rather than from the
   * actual connection.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  /**
   * On connect, takes the service from the binder, refreshes the controls and resumes the blink
   * when paused, then reconciles the lists: an empty service list receives this screen's list, and
   * an equal one replaces the local instance so both share one object and one current index.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;

      updatePlayerUi();

      if (audioService != null && isPlaylistPlaying()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          startTitleBlink();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        // A service with no list, or an empty one, is handed this screen's list without
        // auto-start, so binding alone does not start playback.
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
        } else {
          // Adopting the service's instance keeps the current index it is already using; the
          // adapter is pointed at the same object so row highlights match the service.
          if (playlist.isSameAs(serviceList)) {
            playlist = serviceList;
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null) {
              a.setPlaylist(serviceList);
            }
          }
        }

        // An explicit AutoPlayTrack index takes precedence over pendingAutoPlay, and both are
        // cleared after use so a later reconnect does not replay.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else {
          if (pendingAutoPlay) {
            playTrack(0);
            pendingAutoPlay = false;
          }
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
   * On connect, selects the shared cache file, merges this screen's own cache file into it, and
   * starts a fresh CacheSyncTask; the select and merge are issued before the sync starts so the
   * task reads the merged records.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;

      cacheService.select("audio_cache.dat");
      cacheService.loadForMerge("Audioplayer_1588494064_b7382d0f2a_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audioplayer_1588494064_b7382d0f2a.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      infoLoader = null;
    }
  };
  /**
   * Each BlinkTimer tick flips the current-time label's visibility; started on pause and stopped
   * by resetTitleBlink and onDestroy.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        if (titleBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });
  /**
   * Last text given to setTrackTitle; compared with the no-track string to decide whether to
   * overwrite the title, and saved across recreation.
   */
  private String statusText;

  /**
   * On return from the system write-settings screen, a pending sound request proceeds to the
   * storage-permission step when writing is now allowed; otherwise the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_AUDIO_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (permissionType != -1 && permissionTrackIndex != -1) {
          ensureStoragePermission(permissionType, permissionTrackIndex);
        }
      } else {
        permissionType = -1;
        permissionTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Commands go to the service as startService intents with its play, pause, stop, previous or
   * next actions; each is skipped while the service is unbound.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        // Play hands this screen's list to the service and starts at the list's current index, or
        // 0 without a list, with player type 0.
        case com.mivorio.dev625086.app601991.R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            int track = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", track);
            intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
            AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_b7382d0f2a");
          }

          break;
        case com.mivorio.dev625086.app601991.R.id.pause:
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass()));
          }
          break;
        case com.mivorio.dev625086.app601991.R.id.stop:
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this,
                audioService.getClass()));
          }
          break;
        // When the service holds this list, previous and next are sent to the service; otherwise
        // only the local current index moves and the rows rebind, so the selection changes without
        // starting playback.
        case com.mivorio.dev625086.app601991.R.id.prev:
          if (isPlaylistPlaying()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          } else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter a = recyclerView.getAdapter();
              if (a != null) {
                a.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, com.mivorio.dev625086.app601991.R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
          }
          break;
        case com.mivorio.dev625086.app601991.R.id.next:
          if (isPlaylistPlaying()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          } else {
            if (playlist != null) {
              playlist.next(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter a = recyclerView.getAdapter();
              if (a != null) {
                a.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, com.mivorio.dev625086.app601991.R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
          }

          break;
        // Toggles between SEQUENTIAL and SHUFFLE; a mode other than SEQUENTIAL turns shuffle off.
        case com.mivorio.dev625086.app601991.R.id.indicator_shuffle:
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        case com.mivorio.dev625086.app601991.R.id.indicator_repeat:
          // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode at each
          // step.
          Playlist.RepeatMode mode = getRepeatMode();
          switch (mode) {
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
          }
          break;
      }
    }
  }

  /**
   * Entries carry the row position as item id and the action as group id, as added in
   * onCreateTrackContextMenu; an id of -1 or an unknown group is passed to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = true;

    int selectedIndex = item.getItemId();
    if (selectedIndex != -1) {
      switch (item.getGroupId()) {
        case 1: // Ringtone
          if (showRinktoneMenu) {
            // Setting a sound needs write-settings access first; without it the request is parked
            // in permissionType and permissionTrackIndex and resumed from onActivityResult.
            if (canWriteSettings()) {
              ensureStoragePermission(REQUEST_RINGTONE, selectedIndex);
            } else {
              requestWriteSettingsPermission(REQUEST_RINGTONE, selectedIndex);
            }
          }
          break;
        case 2: // Notification Sound
          if (showNotificationMenu) {
            if (canWriteSettings()) {
              ensureStoragePermission(REQUEST_NOTIFICATION_SOUND, selectedIndex);
            } else {
              requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, selectedIndex);
            }
          }
          break;
        // Only stores the item and shows the progress dialog; onPrepareDialog starts the actual
        // fetch.
        case 6: // Info
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(selectedIndex);
            if (trackItem != null) {
              pendingTrackItem = trackItem;
              showDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
          break;
        // Downloads a non-live track and plays it when ready: a PendingIntent for a PLAY command
        // to AudioService goes to the cache service together with a second PendingIntent that
        // loads the saved playlist. Each gets its own IdGenerator request code so the two
        // PendingIntents are kept distinct.
        case 11:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(selectedIndex);

            if (trackItem != null && trackItem.isDownloadable()
                && !trackItem.type.isLiveStream()) {
              int requestCode = IdGenerator.next();
              PendingIntent pendingIntent = null;
              Playlist p = playlist;
              String trackTitle = trackItem.title;

              Intent intent = new Intent("com.mivorio.dev625086.app601991.audio.action.PLAY", null, this,
                  AudioService.class);
              intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", selectedIndex);
              intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
              if (p != null) {
                intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_ID", p.id);
              }
              intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_MANAGER_PREFIX",
                  Audioplayer_1588494064_b7382d0f2a_PlaylistManager.getActionPrefix());
              if (trackTitle != null && !trackTitle.isEmpty()) {
                intent.putExtra("com.mivorio.dev625086.app601991.extra.TITLE", trackTitle);
              }

              Intent loadIntent = Audioplayer_1588494064_b7382d0f2a_PlaylistManager.createLoadIntent(this,
                      "Audioplayer_1588494064_b7382d0f2a_playlist.json");
              intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              // Service to start when the track is ready to play
              pendingIntent =
                  PendingIntent.getService(this, requestCode, intent, 0);
              if (pendingIntent != null) {
                if (cacheService != null) {
                  cacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                }
                else {
                  // No cache service
                  Intent cacheIntent = new Intent(
                      "com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI",
                      trackItem.uri);
                  cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY_INTENT",
                      pendingIntent);
                  startService(cacheIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_b7382d0f2a");
              }
              else {
                // Couldn't create a PendingIntent
                Toast.makeText(
                    this,
                    com.mivorio.dev625086.app601991.R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Downloads without autoplay, through the bound cache service or, when it is unbound, by
        // an intent to it; live streams are skipped.
        case 12:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(selectedIndex);
            if (trackItem != null && trackItem.isDownloadable()) {

              if (!trackItem.type.isLiveStream()) {
                if (cacheService == null) {
                  Intent intent = new Intent(
                      "com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI",
                      trackItem.uri);
                  intent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", false);
                  startService(intent);
                }
                else {
                  cacheService.download(trackItem.uri);
                }
              }
            }
          }
          break;
        // Cancels a download only through a bound cache service; with none bound the entry does
        // nothing.
        case 13:
          if (playlist != null) {
            if (cacheService != null) {
              AudioItem trackItem = playlist.getItem(selectedIndex);
              if (trackItem != null) {
                cacheService.cancelDownload(trackItem.uri);
              }
            }
          }
          break;
        // Both groups play the chosen row and log a play event.
        case 14:
        case 15:
          playTrack(selectedIndex);

          getEventName();
          getActivityTitleForAnalytics();
          AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_b7382d0f2a");

          break;
        // Pause and stop act only when the service holds this list and the chosen row is its
        // current track, so picking another row does nothing.
        case 16:
          if (audioService != null && playlist != null) {
            boolean doPause = playlist.isSameAs(audioService.getPlaylist());
            if (doPause) {
              doPause = playlist.isCurrentIndex(selectedIndex);
              if (doPause) {
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent pauseIntent =
                    new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
              }
            }
          }
          break;
        case 17:
          if (audioService != null && playlist != null) {
            boolean doStop = playlist.isSameAs(audioService.getPlaylist());
            if (doStop) {
              doStop = playlist.isCurrentIndex(selectedIndex);
              if (doStop) {
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent stopIntent =
                    new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
              }
            }
          }
          break;
        // Rewind: on the playing track the service seeks to 0 and the cached position is reset; on
        // any other row only the cached position is reset. Rows rebind only when one of these ran.
        case 18:
          if (audioService != null && playlist != null) {
            boolean changed = false;
            if (playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(selectedIndex)) {
              audioService.startPosition = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setPosition(playlist.getUri(selectedIndex), 0);
              }
              changed = true;
            }
            else if (cacheService != null) {
              cacheService.setPosition(playlist.getUri(selectedIndex), 0);
              changed = true;
            }

            if (changed) {
              RecyclerView.Adapter a = recyclerView.getAdapter();
              if (a != null) {
                a.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached copy, directly or by an intent when the cache service is unbound.
        case 19:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(selectedIndex);
            if (trackItem != null) {
              if (cacheService == null) {
                Intent intent = new Intent(
                    "com.mivorio.dev625086.app601991.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI",
                    trackItem.uri);
                startService(intent);
              }
              else {
                cacheService.deleteCache(trackItem.uri);
              }
            }
          }
          break;
        // Share text comes from formatNowPlaying for the chosen row, with the app name as a
        // fallback; a missing list or row shows an error toast and starts nothing.
        case 4: // Share
          if (showShareMenu) {
            Intent intent = null;

            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(selectedIndex);
              if (trackItem != null) {
                String text = formatNowPlaying(trackItem);
                if (text.length() == 0) {
                  String playerTitle = AdStatusHelper.getAppName(this, currentPlayerType);
                  text = getString(R.string.listening_to, playerTitle);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 3: // Alarm
          if (showAlarmMenu) {
            if (canWriteSettings()) {
              ensureStoragePermission(REQUEST_ALARM_SOUND, selectedIndex);
            } else {
              requestWriteSettingsPermission(REQUEST_ALARM_SOUND, selectedIndex);
            }
          }
          break;
        default:
          result = super.onContextItemSelected(item);
          break;
      }

    }
    else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  /**
   * Builds the controls, restores saved state, and chooses where the playlist comes from. If the
   * manager is idle, an expandable list is loaded from its saved file and a plain list is built
   * from resource arrays; if the manager is busy, only the expandable flag and refresh animation
   * are restored.
   */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1588494064_b7382d0f2a_activity_title);

    // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout; the stub
    // is hidden only when inflation returns null.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View v = stub.inflate();
      if (v == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons only need
    // their listeners.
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

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Used with no null check, so the layout must contain the recycler view.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean gettingInfo = false;
    // gettingInfo records whether an info dialog was open or a fetch was pending before the
    // recreate; the saved keys must match those written in onSaveInstanceState.
    if (icicle != null) {
      showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
      gettingInfo = showingTrackInfo;
      lastBadHtml = icicle.getString("LastBad7Html");
      pendingTrackItem =
          icicle.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        gettingInfo = true;
      }
      trackInfoTitle = icicle.getString("TrackInfoTitle");
      trackInfoAlbum = icicle.getString("TrackInfoAlbum");
      trackInfoArtist = icicle.getString("TrackInfoArtist");
      trackInfoYear = icicle.getString("TrackInfoYear");
      trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
      trackInfoDescription = icicle.getString("TrackInfoDescription");
      trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
      statusText = icicle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = icicle.getBoolean("NeedRefreshAction");
      playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
    }

    // -1 in AutoPlayTrack means no track is played on start.
    Intent startingIntent = getIntent();
    if (startingIntent != null) {
      autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
      startingIntent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;
    if (!Audioplayer_1588494064_b7382d0f2a_PlaylistManager.isLoadingOrExpanding(this)) {
      // Decide whether to show refresh button
      playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588494064_b7382d0f2a_track_types,
          R.array.Audioplayer_1588494064_b7382d0f2a_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        // A max age of 0 forces an expand while track info is shown or loading
        long maxAge = (!showingTrackInfo && !gettingInfo) ?
            24 * 60 * 60 * 1000L : 0L;
        // On a plain start maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent as
        // MAX_AGE_MILLISECS; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        loadPlaylist(maxAge);
      }
      else {
        // A non-expandable list is built synchronously from four parallel resource arrays with the
        // current modes, so it shows without waiting for the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.contentId = "Audioplayer_1588494064_b7382d0f2a/playlist_33";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
            R.array.Audioplayer_1588494064_b7382d0f2a_track_files,
            R.array.Audioplayer_1588494064_b7382d0f2a_track_titles,
            R.array.Audioplayer_1588494064_b7382d0f2a_track_descriptions,
            R.array.Audioplayer_1588494064_b7382d0f2a_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    }
    else {
      // While the manager is busy, a fresh launch recomputes the expandable flag; a recreate keeps
      // the restored values.
      if (icicle == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audioplayer_1588494064_b7382d0f2a_track_types,
            R.array.Audioplayer_1588494064_b7382d0f2a_track_files);
      }

      if (Audioplayer_1588494064_b7382d0f2a_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume buttons control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    // Only the rotation at creation time is kept.
    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      int rotation = display.getRotation();
      lastRotationValue = rotation;
    }

    // -1 makes applyToolbarColors derive the tints from the toolbar theme.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      // The info dialog's view is built once and kept in trackInfoView; onPrepareDialog fills its
      // content each time the dialog is shown.
      case DIALOG_TRACK_INFO:
        {
          LayoutInflater inflater = LayoutInflater.from(this);
          trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
          dialog = new AlertDialog.Builder(this)
              .setTitle(R.string.track_info_dialog_title)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  showingTrackInfo = false;
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              }).create();
        }
        break;
      // Cancelling stops a running fetch and removes the dialog, so the next showDialog builds a
      // new one and onPrepareDialog starts a new fetch.
      case DIALOG_TRACK_INFO_PROGRESS:
        {
          ProgressDialog progress = new ProgressDialog(this);
          dialog = progress;
          progress.setMessage(getString(R.string.getting_track_info));
          progress.setIndeterminate(true);
          progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
              }
            }
          });
        }
        break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * The refresh item is kept only when needRefreshAction is set; holding it in refreshMenuItem
   * lets startRefreshAnimation expand its action view, and a refresh requested earlier starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Content ad
    AdHelper.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running fetch, drops the service reference and stops the blinker; unbinding itself
   * happens in onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackItem = null;

    audioService = null;
    blinker.stop();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
    case com.mivorio.dev625086.app601991.R.id.share:
    {
      String text = "";

      // With a prepared service the text is listening_to around the now-playing text plus the
      // item's web URI, separated by a space; without one it formats the local current item, and
      // an empty result falls back to the app name.
      if (audioService != null && audioService.isPrepared()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 &&
            !title.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, title);
        }

        AudioItem item1 = audioService.getCurrentItem();
        if (item1 != null && item1.hasWebUri()) {
          if (text.length() > 0) {
            text += " ";
          }

          text += item1.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem trackItem = playlist.getCurrentItem();
        text = formatNowPlaying(trackItem);
      }

      if (text.length() == 0) {
        String playerTitle = AdStatusHelper.getAppName(this, currentPlayerType);
        text = getString(R.string.listening_to, playerTitle);
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(intent);

      handled = true;
    }

    break;
    // Saves the scroll position before expanding so restoreListPosition returns to it when the
    // expanded list is shown.
    case com.mivorio.dev625086.app601991.R.id.refresh:
      saveListPosition();
      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();
      AnalyticsHelper.logEvent("Audio", "Refresh", "Audioplayer_1588494064_b7382d0f2a");

      handled = true;
      break;
    case com.mivorio.dev625086.app601991.R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this,
            audioService.getClass()));
      }

      handled = true;
      break;
    // Shuffle choices change the mode without a toast; handled stays false here, so the item is
    // also passed to the superclass.
    case com.mivorio.dev625086.app601991.R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case com.mivorio.dev625086.app601991.R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    // Repeat choices are applied only when a playlist exists; otherwise the superclass gets the
    // item.
    case com.mivorio.dev625086.app601991.R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case com.mivorio.dev625086.app601991.R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case com.mivorio.dev625086.app601991.R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case com.mivorio.dev625086.app601991.R.id.goto_current_track:
      Toast.makeText(this, com.mivorio.dev625086.app601991.R.string.no_current_track,
          Toast.LENGTH_LONG).show();
        handled = true;
      break;
    default: // Do nothing, handled is false
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * Saves the scroll position and playback snapshot on every pause.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveListPosition();

    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // For the info dialog, each section (artist, album, year, stream status, description) shows
    // its heading, rule and text only when its field is non-empty, and hides all three otherwise;
    // the title falls back to a no-title string.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView title =
          (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            title.setText(trackInfoTitle);
          }
          else {
            String noTitle =
                    getString(com.mivorio.dev625086.app601991.R.string.track_has_no_title);
            title.setText(noTitle);
          }
        }

        View header =
            trackInfoView.findViewById(R.id.artist_heading);
        View header_line =
            trackInfoView.findViewById(R.id.artist_line);
        TextView label =
          (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (header_line != null) {
            header_line.setVisibility(View.VISIBLE);
          }
          if (label != null) {
            label.setText(trackInfoArtist);
            label.setVisibility(View.VISIBLE);
          }
        }
        else {
          // No artist, hide text
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (header_line != null) {
            header_line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }

        header =
            trackInfoView.findViewById(R.id.album_heading);
        header_line =
            trackInfoView.findViewById(R.id.album_line);
        label =
          (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (header_line != null) {
            header_line.setVisibility(View.VISIBLE);
          }
          if (label != null) {
            label.setText(trackInfoAlbum);
            label.setVisibility(View.VISIBLE);
          }
        }
        else {
          // No album, hide text
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (header_line != null) {
            header_line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }

        header =
            trackInfoView.findViewById(R.id.year_heading);
        header_line =
            trackInfoView.findViewById(R.id.year_line);
        label =
          (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (header_line != null) {
            header_line.setVisibility(View.VISIBLE);
          }
          if (label != null) {
            label.setText(trackInfoYear);
            label.setVisibility(View.VISIBLE);
          }
        }
        else {
          // No year, hide text
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (header_line != null) {
            header_line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }

        header =
            trackInfoView.findViewById(R.id.shoutcast_heading);
        header_line =
            trackInfoView.findViewById(R.id.shoutcast_line);
        label =
          (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (header_line != null) {
            header_line.setVisibility(View.VISIBLE);
          }
          if (label != null) {
            label.setText(trackInfoShoutcast);
            label.setVisibility(View.VISIBLE);
          }
        }
        else {
          // No Shoutcast info, hide text
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (header_line != null) {
            header_line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }

        header =
            trackInfoView.findViewById(R.id.description_heading);
        header_line =
            trackInfoView.findViewById(R.id.description_line);
        label =
          (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (header_line != null) {
            header_line.setVisibility(View.VISIBLE);
          }
          if (label != null) {
            label.setText(trackInfoDescription);
            label.setVisibility(View.VISIBLE);

            // Restores the description's scroll offset in a post so it runs after layout, when the
            // ScrollView knows its content height.
            final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          // No Description, hide text
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (header_line != null) {
            header_line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_TRACK_INFO_PROGRESS) {
      // Starts the fetch for the pending track. A live stream is queried for stream metadata
      // unless its URL matches lastBadHtml, in which case the dialog opens with an empty result;
      // assets and local files use AssetMetadataTask and LocalMetadataTask.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            MetadataTask.Listener callback;
            pendingTrackItem = item;
            callback = new TrackDetailsListener(this, item);
            StreamMetadataTask loader = new StreamMetadataTask(callback);
            trackInfoTask = loader;
            loader.execute(item.uri);
          }
          else {
            // Display dialog with previous info since this file is same
            displayTrackInfo(item, LoadResult.empty());
          }
        }
        else {
          MetadataTask.Listener callback;
          pendingTrackItem = item;
          callback = new MetadataTask.Listener() {
            // A null result ends in the error toast.
            @Override
            public void onResult(final LoadResult result) {
              // Clears the fetch state before showing anything, so a later Info request starts
              // clean.
              trackInfoTask = null;
              pendingTrackItem = null;

              if (result != null) {
                displayTrackInfo(item, result);
              }
              else if (handler != null) {
                handler.post(new Runnable() {
                  public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    Toast.makeText(
                        Audioplayer_1588494064_b7382d0f2a.this,
                        com.mivorio.dev625086.app601991.R.string.
                            error_unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          };
          // The asset path is prefixed with the playlist folder when it has one; for example
          // folder music and uri a.mp3 open music/a.mp3.
          if (item.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
            trackInfoTask = assetTask;

            try {
              String path = item.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }
              AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
              assetTask.execute(fileDescriptor);
            }
            catch (IOException e) {
              // An asset that cannot be opened clears the fetch state and shows the error toast
              // through the handler.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    Toast.makeText(
                        Audioplayer_1588494064_b7382d0f2a.this,
                        com.mivorio.dev625086.app601991.R.string.
                            error_unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          }
          else {
            LocalMetadataTask localTask = new LocalMetadataTask(callback);
            trackInfoTask = localTask;
            localTask.execute(item.uri);
          }
        }
      }
      else {
        // With no pending item the progress dialog is removed and an error toast shown.
        if (handler != null) {
          handler.post(new Runnable() {
            public void run() {
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
              Toast.makeText(Audioplayer_1588494064_b7382d0f2a.this,
                  com.mivorio.dev625086.app601991.R.string.
                      error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }

  }

  /**
   * Checks the submenu entries matching the current modes, read through getShuffleMode and
   * getRepeatMode so the saved preference decides.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(com.mivorio.dev625086.app601991.R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        int mode_item = Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode() ?
            com.mivorio.dev625086.app601991.R.id.shuffle_mode_off : com.mivorio.dev625086.app601991.R.id.shuffle_mode_on;
        item = submenu.findItem(mode_item);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(com.mivorio.dev625086.app601991.R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int mode_item = com.mivorio.dev625086.app601991.R.id.repeat_mode_off;
        switch (mode) {
          case OFF:
            mode_item = com.mivorio.dev625086.app601991.R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            mode_item = com.mivorio.dev625086.app601991.R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            mode_item = com.mivorio.dev625086.app601991.R.id.repeat_mode_all;
            break;
        }

        item = submenu.findItem(mode_item);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String permissions[], int[] grantResults) {
    // Request codes are the REQUEST_ constants passed as permissionType; a grant applies that
    // sound type to permissionTrackIndex.
    switch (requestCode) {
      case REQUEST_RINGTONE: {

        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setAsRingtone(permissionTrackIndex, RINGTONE_TYPE_RINGTONE);
        }

        break;
      }
      case REQUEST_NOTIFICATION_SOUND: {

        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setAsRingtone(permissionTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
        }

        break;
      }
      case REQUEST_ALARM_SOUND: {

        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setAsRingtone(permissionTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
        }

        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending request is cleared whatever the outcome, including a denial.
    permissionType = -1;
    permissionTrackIndex = -1;
  }

  /**
   * For expandable lists, resyncs with the manager: an EXPANDED status re-expands, SAVED reloads
   * with a one-day max age, and other statuses leave the list as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.reset();

      PlaylistStatus status = Audioplayer_1588494064_b7382d0f2a_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that the configuration is being retained; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys must match the reads in onCreate; the scroll offset is written only while the info dialog
   * is up, otherwise onCreate reads the default 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The player type is re-read on every start so preference changes take effect.
    streamMode = PodcastPreferences.getPlayerType(this);

    // serviceBinding blocks a second bind while the first connection is still pending.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev625086.app601991.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Keeps bindService's result, so a failed bind is retried on the next start.
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only while its field is null; onStop unregisters and
    // nulls it, so each start registers one of each with the local broadcast manager.
    if (audioReceiver == null) {
      // Create a receiver
      IntentFilter mIntentFilter =
          new IntentFilter("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED");
      mIntentFilter
          .addAction("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED");
      mIntentFilter.addAction("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED");
      mIntentFilter.addAction("com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED");
      mIntentFilter.addAction("com.mivorio.dev625086.app601991.broadcast.ERROR");
      mIntentFilter
          .addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();

      // Register the broadcast receivers
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, mIntentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      // Create a receiver
      IntentFilter mIntentFilter =
          new IntentFilter("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET");
      mIntentFilter
          .addAction("com.mivorio.dev625086.app601991.SetRingtoneService.ERROR");
      mIntentFilter
          .addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      // Register the broadcast receivers
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, mIntentFilter);
      }
    }

    if (playlistReceiver == null) {
      // Create a receiver
      IntentFilter mIntentFilter =
          new IntentFilter("com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.broadcast.PLAYLIST_LOADED");
      mIntentFilter
          .addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      mIntentFilter
          .addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.broadcast.PLAYLIST_SAVED");
      mIntentFilter
          .addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      mIntentFilter
          .addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.broadcast.ERROR");
      mIntentFilter
          .addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      // Register the broadcast receivers
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, mIntentFilter);
      }
    }

    // Refreshes the controls from the service reference currently held; onServiceConnected
    // refreshes them again once bound.
    updatePlayerUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Saves an expandable list unless the manager is already saving or expanding.
    if (playlistExpandable && !Audioplayer_1588494064_b7382d0f2a_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Cancels the sync task and unbinds before unregistering the receivers.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Unregister the broadcast receiver
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The cached title and seek views are dropped so setTrackTitle and updatePlayerUi look them up
    // again.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * -1 in either argument means no color; color1 paints the controls' background and color2
   * becomes the active tint.
   */
  @Override
  protected void onToolbarSwatchReady(int color1, int color2) {
    if (color1 != -1) {
      toolbarColor = color1;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    // Update backgrounds and tints
    applyToolbarColors(color2);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Group ids here match the cases in onContextItemSelected, with the row position as item id;
   * invalid positions get no entries.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry appears only on devices with a phone type.
      if (showRinktoneMenu && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (showNotificationMenu) {
        menu.add(2, position, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (showAlarmMenu) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (showShareMenu) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1588494064_b7382d0f2a_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Negative positions are ignored; others play the row and log a play event.
   */
  @Override
  public void onTrackClicked(int position) {
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
    AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_b7382d0f2a");
  }

  /**
   * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
   */
  private boolean isNewBadHtml(String url) {
    boolean result = url != null && !url.equals(lastBadHtml);
    return result;
  }

  /**
   * Parks the request, then asks the user; OK opens the system write-settings screen for this
   * package with REQUEST_AUDIO_WRITE_SETTINGS, and cancel or back clears the pending request.
   */
  private void requestWriteSettingsPermission(final int type, int trackIndex) {
    permissionType = type;
    permissionTrackIndex = trackIndex;

    DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev625086.app601991"));
            startActivityForResult(intent, REQUEST_AUDIO_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionType = -1;
            permissionTrackIndex = -1;
            break;
        }
      } };

    DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionType = -1;
        permissionTrackIndex = -1;
      }
    };

    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, ok, cancel);
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener ok,
                                    DialogInterface.OnCancelListener cancel) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, ok)
        .setNegativeButton(android.R.string.cancel, ok)
        .setOnCancelListener(cancel)
        .create()
        .show();
  }

  /**
   * Without WRITE_EXTERNAL_STORAGE, asks for it with the sound type as request code, after a
   * rationale dialog when the system advises one; the answer arrives in
   * onRequestPermissionsResult. When already granted, the sound is set at once and the pending
   * request cleared.
   */
  private void ensureStoragePermission(int type, int trackIndex) {
    permissionType = type;
    permissionTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // permissionType is read when OK is clicked, so a cancel that cleared it first
                // would request with -1.
                ActivityCompat.requestPermissions(Audioplayer_1588494064_b7382d0f2a.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionType = -1;
                permissionTrackIndex = -1;
                break;
            }
          } };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionType = -1;
            permissionTrackIndex = -1;
          }
        };

        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message, ok, cancel);
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    }
    else {
      // Permission has already been granted
      switch (type) {
        case REQUEST_ALARM_SOUND:
          setAsRingtone(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
          break;
        case REQUEST_NOTIFICATION_SOUND:
          setAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
          break;
        case REQUEST_RINGTONE:
          setAsRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
          break;
      }

      permissionType = -1;
      permissionTrackIndex = -1;
    }
  }

  /**
   * Checks in order that storage is mounted, a list exists, the index is valid, the track is not
   * live and, for ringtones, a phone exists; each failure shows its toast. Success hands the item,
   * folder and type to SetRingtoneService.
   */
  private void setAsRingtone(int trackIndex, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }

        if (item != null) {
          if (!item.type.isLiveStream()) {
            if (hasTelephony() || type != RINGTONE_TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
            else {
              Toast.makeText(
                  this,
                  com.mivorio.dev625086.app601991.R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          }
          else {
            String typeText = getRingtoneTypeName(type);
            String message = getString(
                com.mivorio.dev625086.app601991.
                    R.string.unable_to_set_live_stream, typeText);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(
              this,
              com.mivorio.dev625086.app601991.
                  R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }

      }
      else {
        Toast.makeText(this,
            com.mivorio.dev625086.app601991.R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else {
      String typeText = getRingtoneTypeName(type);
      String message = getString(com.mivorio.dev625086.app601991.
              R.string.unable_to_set_no_external_storage, typeText);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
   */
  private boolean hasTelephony() {
    boolean hasTelephone = true;
    TelephonyManager tm =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        hasTelephone = false;
      }
    }
    return hasTelephone;
  }

  /**
   * Throws IllegalArgumentException for a type other than the three RINGTONE_TYPE constants.
   */
  private String getRingtoneTypeName(int type) {
    String result = "";

    switch (type) {
      case RINGTONE_TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      case RINGTONE_TYPE_NOTIFICATION_SOUND:
        result = getString(R.string.notification_sound);
        break;
      case RINGTONE_TYPE_ALARM_SOUND:
        result = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return result;
  }

  /**
   * The view is looked up on first use and cached.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      int currentTimeId = com.mivorio.dev625086.app601991.R.id.time_current;
      currentTimeView =(TextView) findViewById(currentTimeId);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);  // Current player time value
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);  // Duration of track
    }
  }

  /**
   * statusText is updated even when the view is missing, so saved state and later comparisons see
   * the latest text.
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
   * Sets the local current index, then needs both an adapter row and a bound service before
   * sending a play intent with the position; titleView is dropped so the next title update looks
   * it up again.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem playItem = null;
    if (a != null) {
      playItem = (AudioItem)a.getItem(position);
    }

    if (playItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", position);
      startService(intent);
      titleView = null;

      // When not bound, binds with the same intent so onServiceConnected refreshes the controls;
      // otherwise refreshes at once.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlayerUi();
      }
    }
  }

  /**
   * Seeds the manager with a playlist built from the content id, source, modes and owner, with no
   * tracks added here, then asks it to expand from the four resource arrays and save to the JSON
   * file; the result returns as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audioplayer_1588494064_b7382d0f2a_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.contentId = "Audioplayer_1588494064_b7382d0f2a/playlist_33";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audioplayer_1588494064_b7382d0f2a_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audioplayer_1588494064_b7382d0f2a_track_files);
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audioplayer_1588494064_b7382d0f2a_track_titles);
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audioplayer_1588494064_b7382d0f2a_track_descriptions);
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audioplayer_1588494064_b7382d0f2a_track_types);
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME",
        "Audioplayer_1588494064_b7382d0f2a_playlist.json");
    intent.putExtra(
        "com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Asks the manager to load the saved JSON file with timeout as the maximum age in milliseconds.
   */
  private void loadPlaylist(long timeout) {
    Intent intent = new Intent(
        "com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.action.LOAD", null,
        this, Audioplayer_1588494064_b7382d0f2a_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME",
        "Audioplayer_1588494064_b7382d0f2a_playlist.json");
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
    startService(intent);
  }

  /**
   * Publishes the current list to the manager before the SAVE intent, which carries only the file
   * name.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.action.SAVE", null,
        this, Audioplayer_1588494064_b7382d0f2a_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME",
        "Audioplayer_1588494064_b7382d0f2a_playlist.json");
    Audioplayer_1588494064_b7382d0f2a_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands the given playlist to the audio service, keeping its current track where possible
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Without a bound service or a new list nothing happens; with no service list the new list is
    // handed over directly.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareComparison();
        // Compared with the playlist field, which both callers have already set to newPlaylist.
        // When the content differs but it is the same playlist, the new list's current index is
        // moved onto the service's track, e.g. a track at index 3 in the old list and index 5 in
        // the new one gives index 5; a different playlist returns without handing anything over.
        if (!servicePlaylist.contentEquals(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // The service's index is kept when it still points at the item being played; otherwise
          // the item is searched in the new list, first as an item and then by URI.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // Copies the service's state into the new list so saveListPosition stores it.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Creates the adapter on first use and later only swaps its list, then restores the scroll
   * position and acts on a pending auto-play.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist, R.layout.audio_list_row_audioplayer_1588494064_b7382d0f2a));
    }
    else {
      PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
      if (a != null) {
        a.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      boolean isSamePlaylist = false;

      // Auto-play starts a track only when the service is stopped, or paused on another list; a
      // list that is paused on this screen is left paused.
      if (autoPlayTrack >= 0) {
        isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          // Only start playing if user would expect it
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
        pendingAutoPlay = false;
      }
      else if (pendingAutoPlay) {
        isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          // Only start playing if user would expect it
          playTrack(0);
        }

        pendingAutoPlay = false;
      }
    }
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise sets the flag so
   * onCreateOptionsMenu starts it.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Clears the deferred flag even when there is no menu item to collapse.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * Returns "Audio" lower-cased plus "_event", that is audio_event.
   */
  static private String getEventName() {
    String type = "Audio";
    String lowerType = type.toLowerCase();
    return lowerType + "_" + "event";
  }

  /**
   * Reads the index saved by saveListPosition from activity-private preferences, defaulting to the
   * first row.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the list's player
   * state name and current index; commit writes synchronously.
   */
  private void saveListPosition() {
    if (layoutManager != null) {

      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * The saved preference wins; loadSavedShuffleMode falls back to SEQUENTIAL whenever preferences
   * exist, so the list and service fallbacks apply only when getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;

    mode = loadSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;

    mode = loadSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(
        "com.mivorio.dev625086.app601991.AudioActivity", MODE_PRIVATE);
  }

  /**
   * valueOf throws on a stored name that is not a ShuffleMode.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode() {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
      String shuffleModeName =
        prefs.getString("PLAYLIST_MODE", defaultMode);
      mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
    }

    return mode;
  }

  /**
   * valueOf throws on a stored name that is not a RepeatMode.
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String defaultMode = Playlist.RepeatMode.OFF.name();
      String modeName= prefs.getString("REPEAT_MODE",
          defaultMode);
      mode = Playlist.RepeatMode.valueOf(modeName);
    }

    return mode;
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * SHUFFLE keeps the current icon and takes the active tint; other modes reset the icon and take
   * the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton imageView =
        (ImageButton) findViewById(
            R.id.indicator_shuffle);

    int tint = -1;
    if (imageView != null) {

      switch (mode) {
        case SEQUENTIAL:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          tint = inactiveTint;
          break;
        case SHUFFLE:
          tint = activeTint;
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          tint = inactiveTint;
          break;
      }

      imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Shuffles the local list and rebinds it, then sets the mode on the service's list and shuffles
   * that one too when hasSameOrder reports a different order from the local list. The mode is
   * saved under PLAYLIST_MODE and an optional message is toasted.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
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

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, told
   * apart by tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView imageView =
        (ImageView) findViewById(
            R.id.indicator_repeat);

    int tint = -1;
    if (imageView != null) {
      switch (mode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          tint = inactiveTint;
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          tint = activeTint;
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          tint = activeTint;
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          tint = inactiveTint;
          break;
      }

      imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service and the local list, updates the icon, saves it under
   * REPEAT_MODE, and toasts an optional message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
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
   * When the service holds this list, the bar is enabled and, once prepared, takes the duration as
   * maximum, the title if none is set, the position and total times, and the progress updater.
   * Otherwise the bar is disabled and the title, times and buttons reset to the no-track state.
   */
  void updatePlayerUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          if (titleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            String trackName = audioService.getNowPlayingText();
            setTrackTitle(trackName);
          }

          int position = audioService.getCurrentPosition();
          String text;
          if (position != -1) {
            seekBar.setProgress(position);
            text = TimeFormat.format(position);
          }
          else {
            seekBar.setProgress(0);
            text = "0:00";
          }

          setCurrentTimeText(text);

          duration = audioService.getDuration();
          if (duration != -1) {
            text = TimeFormat.format(duration);
          }
          else {
            text = "0:00";
          }

          setTotalTimeText(text);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          // Clear the seek bar progress
          seekBar.setProgress(0);
        }

        final SeekBar.OnSeekBarChangeListener listener =
            new SeekBar.OnSeekBarChangeListener() {
              public void onStopTrackingTouch(SeekBar seekBar) {
              }

              public void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override
              public void onProgressChanged(SeekBar seekBar, int progress,
                                            boolean fromUser) {
                // Reacts only to user drags; the service seeks only when it holds this list, while
                // the time label follows the drag either way.
                if (fromUser && audioService != null) {
                  if (isPlaylistPlaying()) {
                    audioService.seekTo(progress);
                  }

                  String text = TimeFormat.format(progress);
                  setCurrentTimeText(text);
                }
              }
            };
        seekBar.setOnSeekBarChangeListener(listener);

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        // Not playing anything right now
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        // Clear the times and the track title
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTitleBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Exactly one of play and pause is visible; play shows unless audio is playing from this list,
   * e.g. playing=true on another list still shows play.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean visible = !playing || !isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (visible) {
        playButton.setVisibility(View.VISIBLE);
      }
      else {
        playButton.setVisibility(View.GONE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (visible) {
        pauseButton.setVisibility(View.GONE);
      }
      else {
        pauseButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Looks the bar up when needed and zeroes both the bar and the time label.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTimeText("0:00");
  }

  private void startTitleBlink() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Stops the blinker only once the time view is known, and leaves it visible in case a tick hid
   * it.
   */
  private void resetTitleBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds share text: e.g. title Song, album LP, artist Band, year 1999 gives Song (LP, Band,
   * 1999), followed by a space and the URI for web items. With no title the URI is used alone, and
   * the result is wrapped in the listening_to string.
   */
  private String formatNowPlaying(AudioItem item) {
    String nowPlayingText = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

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
          }
          else {
            if (hasArtist) {
              title += artist;
              if (hasYear) {
                title += ", " + year;
              }
            }
            else {
              if (hasYear) {
                title += year;
              }
            }
          }

          title += ")";
        }

        if (item.hasWebUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }

        nowPlayingText = title;
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }

    nowPlayingText = getString(R.string.listening_to, nowPlayingText);

    return nowPlayingText;
  }

  /**
   * Posts its work to the handler so metadata callbacks can call it off the main thread. A
   * non-empty result adds the stream's song title after two line breaks and builds a block of
   * status, listener counts, peak, maximum and bitrate; artist, album and year are blanked and the
   * description comes from the item.
   */
  void displayTrackInfo(final AudioItem item,
                                final LoadResult result) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);

          String shoutcast = "";
          if (result != null && result != LoadResult.empty()) {
            String endline = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + endline + endline +
                  result.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }

            shoutcast = getString((result.streamStatus != 0) ?
                  R.string.metadata_status_online :
                  R.string.metadata_status_offline) + endline +
                getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners),
                    Integer.valueOf(result.uniqueListeners)) + endline +
                getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners)) +
                endline +
                getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners)) +
                endline +
                getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate));
          }
          else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          trackInfoDescription =
              item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * True when the service holds a list equal to this screen's, whether or not audio is playing;
   * false when either is missing.
   */
  private boolean isPlaylistPlaying() {
    if (audioService != null && playlist != null) {
      boolean isPlaylistPlaying =
              playlist.isSameAs(audioService.getPlaylist());
      return isPlaylistPlaying;
    }

    return false;
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so true is returned.
   */
  private boolean canWriteSettings() {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * Empty or null messages are ignored.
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
   * A tint of -1 is derived from the toolbar theme's text color, leaving activeTint unchanged when
   * no theme is set. inactiveTint is derived from activeTint; shuffle and repeat take the inactive
   * tint and the other controls the active one.
   */
  private void applyToolbarColors(int tintColor) {
    if (tintColor == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {

        tintColor = ThemeUtils.getTextColor(
            ThemeUtils.getThemedContext(this, toolbarTheme));
        activeTint = tintColor;
      }
    }
    else {
      activeTint = tintColor;
    }

    inactiveTint = activeTint;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {

      inactiveTint = ThemeUtils.getInactiveColor(
              ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
    }

    ImageView imageView =
            (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    imageView =
            (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    TextView textView =
        (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeTint);
    }

    textView =
            (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeTint);
    }

    imageView =
            (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    imageView =
            (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    imageView =
            (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    imageView =
            (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    textView =
            (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeTint);
    }
  }

  /**
   * Ids for the managed dialogs built in onCreateDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_TRACK_INFO_PROGRESS = 3;
  /**
   * Also used as runtime-permission request codes and stored in permissionType.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_ALARM_SOUND = 3;
  /**
   * Sent to SetRingtoneService as RINGTONE_TYPE and named by getRingtoneTypeName.
   */
  static final int RINGTONE_TYPE_RINGTONE = 1;
  static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
  static final int RINGTONE_TYPE_ALARM_SOUND = 4;

  /**
   * Request code for the write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_AUDIO_WRITE_SETTINGS = 50;

  /**
   * Set in onCreate; onStart registers and onStop unregisters the three receivers through it.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

}
