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

public class Audioplayer_1588494064_06bbc545ca
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled;
  /**
   * One checker shared by every instance of this activity; isParentReachable passes it this
   * activity and the string "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Set only by playerConnection. onStop unbinds without clearing it, so it keeps its last value
   * until onDestroy sets it back to null.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Takes the bindService result in onStart and is set again on connection; onStart binds only
   * while it is false, and onStop unbinds only while it is true.
   */
  private boolean cacheBound;
  /**
   * Cache service from cacheConnection; several context menu actions send an intent to
   * AudioCacheService instead when this is null.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Created each time the cache service connects and cancelled in onStop; it reconciles cache
   * entries with the playlist off the main thread.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Contents of the track info dialog (id 2): the text fields are filled by applyTrackInfo and
   * read by onPrepareDialog, and together with the scroll offset they survive recreation through
   * the instance state bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched: set from the context menu, read when dialog 3 is prepared,
   * cleared when loading ends or is cancelled, and saved as GettingTrackInfo so it is available
   * again after recreation.
   */
  AudioItem pendingTrack;
  /**
   * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it.
   */
  MetadataTask currentTask;
  /**
   * A live stream whose uri equals this value skips the stream metadata fetch and opens the dialog
   * with an empty result; it is kept across recreation under LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes from PlaylistManager instead of being built in onCreate; it gates
   * saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first bind or refreshAdapter call that has a service starts track 0; it is
   * cleared once acted on, and onCreate resets it to false.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action whose expanded action view shows that expansion is running; null when the menu
   * has no refresh item or has not been created yet.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers an enableRefresh call made before the menu existed, so that onCreateOptionsMenu can
   * expand the refresh item later; saved across recreation.
   */
  private boolean startProgressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open. It is set before showDialog(2) because
   * onPrepareDialog fills the dialog only when it is true, and the dialog's OK and cancel handlers
   * clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private StreamMetadataTask infoLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Passed to AdStatusHelper.getAppName for the fallback share text.
   */
  int artworkIndex = -1;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
   * step; -1 in either means nothing is pending, and the permission handlers reset both when a
   * request ends.
   */
  private int pendingPermissionGroup = -1;
  private int pendingPermissionItem = -1;
  /**
   * Read again from PodcastPreferences on each onStart.
   */
  private PlayerType playerKind = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Replaced by applyThemeColor in onCreate; controlColor tints the active controls and
   * inactiveColor tints the shuffle and repeat indicators when they are off.
   */
  private int controlColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBinding is set when bindService is called and stays set until onStop; together with
   * serviceBound it keeps onStart from binding twice. onStop unbinds when either flag is set and
   * clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These three flags, with shareAllowed, decide which entries the track context menu offers, and
   * onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = false;
  /**
   * Controls the share action in the options menu, separately from the context menu's
   * shareAllowed.
   */
  private boolean shareVisible = false;
  /**
   * Phase of the blinking elapsed-time label, flipped on every blinkTimer tick.
   */
  private boolean progressVisible = false;
  /**
   * Created together with the activity, so posted runnables run on the thread that built it;
   * metadata callbacks use it to reach the dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It takes
   * precedence over autoPlayPending and is cleared once used.
   */
  private int autoPlayTrack = -1;
  
  static
  {
    enabled = true;
  }
  
  /**
   * Builds "audio_event" by lower-casing "Audio"; the analytics call sites compute it before
   * logging.
   */
  private static String eventAction()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Asks PlaylistManager to write the current playlist to the JSON file. The playlist itself
   * travels through the static setLoadedPlaylist slot, which is filled before the service is
   * started.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_06bbc545ca.PlaylistManager.action.SAVE", null, this, Audioplayer_1588494064_06bbc545ca_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494064_06bbc545ca_playlist.json");
    Audioplayer_1588494064_06bbc545ca_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(intent);
  }
  
  /**
   * On connection the activity and the service settle on one playlist: a service list that
   * isSameAs ours replaces ours, an empty service receives ours, and a different non-empty service
   * list is left alone. Pending autoplay is then honoured and the shuffle and repeat indicators
   * are redrawn.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service comes from the binder's serviceReference and can be null, so every use below is
      // null-checked.
      Audioplayer_1588494064_06bbc545ca.this.audioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());
      Audioplayer_1588494064_06bbc545ca.this.serviceBound = true;
      Audioplayer_1588494064_06bbc545ca.this.refreshControls();
      // A paused service that is playing this list restarts the blinking elapsed time, the same
      // signal AudioServiceReceiver gives on Paused.
      if ((Audioplayer_1588494064_06bbc545ca.this.audioService != null) && (Audioplayer_1588494064_06bbc545ca.this.isPlayingThisPlaylist()) && (Audioplayer_1588494064_06bbc545ca.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Audioplayer_1588494064_06bbc545ca.this.startBlinking();
      }
      if ((Audioplayer_1588494064_06bbc545ca.this.playlist != null) && (Audioplayer_1588494064_06bbc545ca.this.audioService != null))
      {
        Playlist servicePlaylist = Audioplayer_1588494064_06bbc545ca.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // Adopting the service's instance means the adapter shows the same object that the
          // service advances; both branches reset startPosition to 0 and turn auto start off.
          if (Audioplayer_1588494064_06bbc545ca.this.playlist.isSameAs(servicePlaylist))
          {
            Audioplayer_1588494064_06bbc545ca.this.playlist = servicePlaylist;
            Audioplayer_1588494064_06bbc545ca.this.audioService.startPosition = 0;
            Audioplayer_1588494064_06bbc545ca.this.audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audioplayer_1588494064_06bbc545ca.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Audioplayer_1588494064_06bbc545ca.this.audioService.setPlaylist(Audioplayer_1588494064_06bbc545ca.this.playlist);
          Audioplayer_1588494064_06bbc545ca.this.audioService.startPosition = 0;
          Audioplayer_1588494064_06bbc545ca.this.audioService.setAutoStart(false);
        }
        // An explicit track from the intent wins over autoPlayPending, and both are cleared so
        // that a later rebind does not replay them.
        if (Audioplayer_1588494064_06bbc545ca.this.autoPlayTrack >= 0)
        {
          Audioplayer_1588494064_06bbc545ca.this.playTrack(Audioplayer_1588494064_06bbc545ca.this.autoPlayTrack);
          Audioplayer_1588494064_06bbc545ca.this.autoPlayTrack = -1;
          Audioplayer_1588494064_06bbc545ca.this.autoPlayPending = false;
        }
        else if (Audioplayer_1588494064_06bbc545ca.this.autoPlayPending)
        {
          Audioplayer_1588494064_06bbc545ca.this.playTrack(0);
          Audioplayer_1588494064_06bbc545ca.this.autoPlayPending = false;
        }
      }
      Audioplayer_1588494064_06bbc545ca.this.updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audioplayer_1588494064_06bbc545ca.this.serviceBound = false;
    }
  };
  /**
   * Selects audio_cache.dat, loads this screen's own cache file for merging, and only after both
   * calls starts a CacheSyncTask owned by this activity.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audioplayer_1588494064_06bbc545ca.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Audioplayer_1588494064_06bbc545ca.this.cacheBound = true;
      Audioplayer_1588494064_06bbc545ca.this.audioCacheService.select("audio_cache.dat");
      Audioplayer_1588494064_06bbc545ca.this.audioCacheService.loadForMerge("Audioplayer_1588494064_06bbc545ca_cache.dat");
      Audioplayer_1588494064_06bbc545ca.this.cacheSyncTask = new CacheSyncTask();
      Audioplayer_1588494064_06bbc545ca.this.cacheSyncTask.owner = Audioplayer_1588494064_06bbc545ca.this;
      Audioplayer_1588494064_06bbc545ca.this.cacheSyncTask.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // infoLoader is dropped together with the cache connection.
      Audioplayer_1588494064_06bbc545ca.this.cacheBound = false;
      Audioplayer_1588494064_06bbc545ca.this.infoLoader = null;
    }
  };
  /**
   * Each tick toggles the elapsed-time label between VISIBLE (0) and INVISIBLE (4); with
   * progressVisible false, the first tick hides the label and the next shows it. startBlinking
   * starts the timer on pause, and showPlaceholder stops it and leaves the label visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audioplayer_1588494064_06bbc545ca.this.currentTimeView != null)
      {
        TextView timeView;
        int visibility;
        if (Audioplayer_1588494064_06bbc545ca.this.progressVisible)
        {
          timeView = Audioplayer_1588494064_06bbc545ca.this.currentTimeView;
          visibility = 0;
        }
        else
        {
          timeView = Audioplayer_1588494064_06bbc545ca.this.currentTimeView;
          visibility = 4;
        }
        timeView.setVisibility(visibility);
        Audioplayer_1588494064_06bbc545ca.this.progressVisible = !Audioplayer_1588494064_06bbc545ca.this.progressVisible;
      }
    }
  });
  /**
   * Polls the service once a second while it plays. Each run copies the position to the seek bar
   * and label and reposts itself only if isPlaying is still true, so the loop ends on pause or
   * stop and refreshControls restarts it. A position of -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audioplayer_1588494064_06bbc545ca.this.audioService != null)
      {
        if (Audioplayer_1588494064_06bbc545ca.this.seekBar != null)
        {
          int position = Audioplayer_1588494064_06bbc545ca.this.audioService.getCurrentPosition();
          if (position != -1)
          {
            Audioplayer_1588494064_06bbc545ca.this.seekBar.setProgress(position);
            Audioplayer_1588494064_06bbc545ca.this.setCurrentTime(TimeFormat.format(position));
          }
          else
          {
            Audioplayer_1588494064_06bbc545ca.this.seekBar.setProgress(position);
            Audioplayer_1588494064_06bbc545ca.this.setCurrentTime("0:00");
          }
          if (Audioplayer_1588494064_06bbc545ca.this.audioService.isPlaying()) {
            Audioplayer_1588494064_06bbc545ca.this.seekBar.postDelayed(Audioplayer_1588494064_06bbc545ca.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds share text for an item. With a title, any of artist, album and year are added in
   * brackets: title Song, album LP and year 1999 give "Song (LP, 1999)", and artist A with year
   * 2000 gives "Song (A, 2000)". A remote item then gets a space and its uri, and without a title
   * the uri alone is used. A non-empty result is wrapped in the listening_to string; an empty one
   * is returned as is, so callers can fall back to the app name.
   */
  private String describeTrack(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String titleWithDetails = title + " (";
          if (hasArtist)
          {
            titleWithDetails = titleWithDetails + artist;
            if (hasAlbum) {
              titleWithDetails = titleWithDetails + ", " + album;
            }
            if (hasYear) {
              titleWithDetails = titleWithDetails + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              titleWithDetails = titleWithDetails + year;
            }
          }
          else
          {
            titleWithDetails = titleWithDetails + album;
            if (hasYear) {
              titleWithDetails = titleWithDetails + ", " + year;
            }
          }
          title = titleWithDetails + ")";
        }
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
  }
  
  /**
   * Step taken once write-settings is settled: it records what is pending, then either asks for
   * WRITE_EXTERNAL_STORAGE, through a rationale dialog when Android suggests one, or sets the
   * sound at once when the permission is already held. The request code is the menu group, so
   * onRequestPermissionsResult can map it back: 1 to ringtone, 2 to notification, 3 to alarm type
   * 4.
   */
  private void requestStoragePermissionThenSet(int requestCode, int trackIndex)
  {
    this.pendingPermissionGroup = requestCode;
    this.pendingPermissionItem = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // which is DialogInterface.BUTTON_NEGATIVE (-2) or BUTTON_POSITIVE (-1). Only the
            // positive button continues, using the stored group as the permission request code;
            // any other outcome drops the pending request.
            switch (which)
            {
            case -2: 
              Audioplayer_1588494064_06bbc545ca.this.pendingPermissionGroup = -1;
              Audioplayer_1588494064_06bbc545ca.this.pendingPermissionItem = -1;
              return;
            case -1: 
              ActivityCompat.requestPermissions(Audioplayer_1588494064_06bbc545ca.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audioplayer_1588494064_06bbc545ca.this.pendingPermissionGroup);
              return;
            default: 
              Audioplayer_1588494064_06bbc545ca.this.pendingPermissionGroup = -1;
              Audioplayer_1588494064_06bbc545ca.this.pendingPermissionItem = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audioplayer_1588494064_06bbc545ca.this.pendingPermissionGroup = -1;
            Audioplayer_1588494064_06bbc545ca.this.pendingPermissionItem = -1;
          }
        });
        return;
      }
      // Without a rationale the system request goes out directly, and its result arrives in
      // onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    // Permission already held: group 3 maps to sound type 4, which ringtoneTypeLabel labels as the
    // alarm sound.
    switch (requestCode)
    {
    case 1: 
      setAsSound(trackIndex, 1);
      break;
    case 2: 
      setAsSound(trackIndex, 2);
      break;
    case 3: 
      setAsSound(trackIndex, 4);
      break;
    default: 
      break;
    }
    this.pendingPermissionGroup = -1;
    this.pendingPermissionItem = -1;
  }
  
  /**
   * Asks PlaylistManager to load the saved JSON playlist and passes how old the saved file may be.
   * PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and calls expandPlaylist on
   * PLAYLIST_NOT_LOADED.
   */
  private void startPlaylistLoad(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_06bbc545ca.PlaylistManager.action.LOAD", null, this, Audioplayer_1588494064_06bbc545ca_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494064_06bbc545ca_playlist.json");
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Has PlaylistManager rebuild the playlist from the resource arrays. A playlist built without
   * tracks goes through the static slot, carrying the content id, source, current modes and owner
   * class; the array resource ids go in the intent, and the result is saved afterwards.
   * enableRefresh shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
   * disableRefresh.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_06bbc545ca.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588494064_06bbc545ca_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.contentId = "Audioplayer_1588494064_06bbc545ca/playlist_23";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audioplayer_1588494064_06bbc545ca_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588494064_06bbc545ca_track_files);
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588494064_06bbc545ca_track_titles);
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588494064_06bbc545ca_track_descriptions);
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588494064_06bbc545ca_track_types);
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494064_06bbc545ca_playlist.json");
    intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    enableRefresh();
  }
  
  /**
   * Named preferences that hold REPEAT_MODE and PLAYLIST_MODE; the scroll position uses the
   * activity's own getPreferences store instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev625086.app601991.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Tries the saved mode first, then the playlist's, then the service's, then OFF. loadRepeatMode
   * already defaults to OFF when nothing is stored, so the later fallbacks apply only if getPrefs
   * returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null)
    {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name;
   * getShuffleMode's loader behaves the same way.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }
  
  private Playlist.ShuffleMode loadShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }
  
  /**
   * Scrolls the list back to the first fully visible row recorded by saveScroll, or to row 0 when
   * nothing was recorded.
   */
  private void restoreScroll()
  {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }
  
  /**
   * Records the list position for restoreScroll, along with the playlist's player state and
   * current index; commit writes synchronously before onPause returns.
   */
  private void saveScroll()
  {
    if (this.layoutManager != null)
    {
      // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example
      // with an empty list, and that is stored as 0.
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Gate for every service-driven UI update: true only when a service is bound and its playlist
   * isSameAs this activity's.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to decide
   * whether a live stream is queried.
   */
  private boolean isNewBadHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }
  
  /**
   * PHONE_TYPE_NONE is 0, so devices without telephony report false, while a missing
   * TelephonyManager counts as capable. Used to hide and refuse the ringtone option.
   */
  private boolean isPhoneCapable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  /**
   * Before Android M there is no runtime check for writing system settings, so this returns true.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  // Returns true when the cache service knows the file and it exists on disk.
  private boolean isCachedFileAvailable(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getFilePath(fileName)).exists());
  }
  
  /**
   * Completion callback for every metadata path, possibly called from another thread. It drops the
   * task references at once and posts the UI work, which closes the progress dialog, fills the
   * fields, resets the scroll and sets showingTrackInfo before showDialog(2), so that
   * onPrepareDialog fills the views.
   */
  void loadTrackInfo(final AudioItem item, final LoadResult result)
  {
    this.currentTask = null;
    this.pendingTrack = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audioplayer_1588494064_06bbc545ca.this.removeDialog(3);
          Audioplayer_1588494064_06bbc545ca.this.applyTrackInfo(item, result);
          Audioplayer_1588494064_06bbc545ca.this.trackInfoScrollY = 0;
          Audioplayer_1588494064_06bbc545ca.this.showingTrackInfo = true;
          Audioplayer_1588494064_06bbc545ca.this.showDialog(2);
          Audioplayer_1588494064_06bbc545ca.this.isNewBadHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * A real result, meaning anything but the LoadResult.empty() instance compared by identity, puts
   * the stream's song title under the item title: Station and X give "Station", a blank line, then
   * "X". It also adds an online or offline line plus listener and bitrate lines. Otherwise only
   * the title is kept. Artist, album and year are always emptied, so those dialog sections stay
   * hidden.
   */
  private void applyTrackInfo(AudioItem item, LoadResult result)
  {
    String shoutcast;
    if ((result != null) && (result != LoadResult.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
        .append(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  /**
   * SEQUENTIAL restores the normal icon in the inactive colour, and SHUFFLE keeps the icon and
   * uses the control colour; any other value gets the inactive look and returns early.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE: 
        color = this.controlColor;
        break;
      default: 
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies a shuffle mode to both lists, redraws the indicator and stores PLAYLIST_MODE. Turning
   * shuffle on reshuffles the activity's list and refreshes the adapter. The service's list is
   * reshuffled only when it is not isSameAs the activity's list, so a list already shuffled above
   * is not shuffled twice. A toast appears only for a non-empty message, and the options menu
   * paths pass null.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.isSameAs(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is drawn
   * in the inactive colour, the other two in the control colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF: 
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK: 
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.controlColor;
        break;
      case ALL_TRACKS: 
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        color = this.controlColor;
        break;
      default: 
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Pushes the mode to the service and to the activity's list, redraws the indicator and stores
   * REPEAT_MODE, so getRepeatMode returns it from then on.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Both buttons share clickListener, which tells them apart by its which argument; back or an
   * outside touch goes to cancelListener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * From Android M on, the positive button opens the system write-settings screen for this package
   * with request code 50, and onActivityResult continues from there with the storage permission
   * step.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    this.pendingPermissionGroup = requestCode;
    this.pendingPermissionItem = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2: 
          Audioplayer_1588494064_06bbc545ca.this.pendingPermissionGroup = -1;
          Audioplayer_1588494064_06bbc545ca.this.pendingPermissionItem = -1;
          return;
        case -1: 
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev625086.app601991"));
          Audioplayer_1588494064_06bbc545ca.this.startActivityForResult(intent, 50);
          return;
        default: 
          Audioplayer_1588494064_06bbc545ca.this.pendingPermissionGroup = -1;
          Audioplayer_1588494064_06bbc545ca.this.pendingPermissionItem = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audioplayer_1588494064_06bbc545ca.this.pendingPermissionGroup = -1;
        Audioplayer_1588494064_06bbc545ca.this.pendingPermissionItem = -1;
      }
    });
  }
  
  // Hands the given playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepareComparison();
        if (!servicePlaylist.contentEquals(this.playlist))
        {
          // Reached when the service list differs in content from this.playlist; if it is not
          // isSameAs the new list either, the method returns without handing anything over.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is kept only while it still points at the service's current item.
          // Otherwise that item is looked up in the new list by value, then by uri. If neither
          // finds it, index stays -1, isValidIndex rejects it, and the new list keeps its own index.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Whether or not the index was carried over, the new list takes the service's current play
        // state before the service receives it.
        newPlaylist.playerState = this.audioService.getState();
      }
      // When the service holds no list at all, the new list is handed over unchanged.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }
  
  /**
   * A colour of -1 means derive it: the toolbar theme's text colour becomes controlColor, and
   * without a toolbar theme the previous controlColor stays. inactiveColor is derived from
   * controlColor through the toolbar theme when one exists. Play, pause, previous, next, the title
   * and both times take controlColor, while shuffle and repeat start inactive until
   * updateModeIndicators recolours them.
   */
  private void applyThemeColor(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.controlColor = color;
      }
    }
    else
    {
      this.controlColor = color;
    }
    this.inactiveColor = this.controlColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
    }
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleLabel = (TextView)findViewById(R.id.track_title);
    if (titleLabel != null) {
      titleLabel.setTextColor(this.controlColor);
    }
    TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
    if (currentTimeLabel != null) {
      currentTimeLabel.setTextColor(this.controlColor);
    }
    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
    if (totalTimeLabel != null) {
      totalTimeLabel.setTextColor(this.controlColor);
    }
  }
  
  /**
   * Creates the adapter on first use, afterwards only swaps its playlist, then restores the scroll
   * position. With both a service and a playlist, pending autoplay starts only if the service is
   * stopped, or paused on a different list, so a list already playing is not restarted; the
   * request is cleared either way. Without a service both flags stay set for playerConnection.
   */
  private void refreshAdapter()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1588494064_06bbc545ca));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreScroll();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameAsService))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending) {
          return;
        }
        boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameAsService))) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }
  
  /**
   * Checks in order that external storage is mounted, that there is a playlist, that the index is
   * valid, that the item is not a live stream and, for a ringtone (type 1), that the device can
   * take calls; each failure shows its own toast. Otherwise SetRingtoneService receives the item,
   * the playlist folder and the type (1, 2 or 4, as in ringtoneTypeLabel).
   */
  private void setAsSound(int trackIndex, int soundType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!isPhoneCapable()) && (soundType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(soundType)), Toast.LENGTH_LONG).show();
  }
  
  /**
   * Marks the track current in the activity's list, then requires both an adapter item at that
   * index and a service. The service receives the list and a play intent carrying TRACK_INDEX, and
   * titleView is cleared so refreshControls replaces the title with the now-playing text. If the
   * service is not yet bound, the same intent binds it and playerConnection refreshes the controls
   * on connection.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoStart(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", index);
      startService(intent);
      this.titleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshControls();
    }
  }
  
  /**
   * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other type throws
   * IllegalArgumentException, so callers pass only these three.
   */
  private String ringtoneTypeLabel(int type)
  {
    int labelResId;
    if (type != 4)
    {
      switch (type)
      {
      case 1: 
        labelResId = R.string.ringtone;
        break;
      case 2: 
        labelResId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    }
    else
    {
      labelResId = R.string.alarm_sound;
    }
    return getString(labelResId);
  }
  
  /**
   * Finds the label on first use and caches it; if the view is missing, the call does nothing.
   */
  private void setCurrentTime(String timeText)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(timeText);
    }
  }
  
  private void setTotalTime(String timeText)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(timeText);
    }
  }
  
  /**
   * statusText is stored even when the view is missing, because refreshControls compares it with
   * no_track and onSaveInstanceState keeps it.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }
  
  /**
   * Rewinds the seek bar and label to zero; used when the service reports Stopped.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  private void startBlinking()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }
  
  /**
   * If the menu item does not exist yet, the request is remembered in startProgressPending and
   * replayed by onCreateOptionsMenu.
   */
  private void enableRefresh()
  {
    boolean progressPending;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      progressPending = false;
    }
    else
    {
      progressPending = true;
    }
    this.startProgressPending = progressPending;
  }
  
  /**
   * Collapses the refresh action and drops any remembered request.
   */
  private void disableRefresh()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressPending = false;
  }
  
  /**
   * Redraws the player from the service, looking the seek bar up afresh each time. When the
   * service plays this list and has a track, max, position and both times come from it (-1 shows
   * 0:00), and the once-a-second updater starts if it is playing; without a track only the
   * progress is zeroed. Otherwise everything is disabled and reset, the title becomes no_track,
   * blinking stops and the list is redrawn.
   */
  private void refreshControls()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingThisPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when nothing meaningful is shown: no cached view (playTrack
          // and onStop clear it), no text yet, or the no_track text.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          String currentTimeText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            currentTimeText = TimeFormat.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            currentTimeText = "0:00";
          }
          setCurrentTime(currentTimeText);
          int duration = this.audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only drags by the user act here. The service seeks only if it plays this list, while
            // the label always follows the thumb.
            if ((fromUser) && (Audioplayer_1588494064_06bbc545ca.this.audioService != null))
            {
              if (Audioplayer_1588494064_06bbc545ca.this.isPlayingThisPlaylist()) {
                Audioplayer_1588494064_06bbc545ca.this.audioService.seekTo(progress);
              }
              Audioplayer_1588494064_06bbc545ca.this.setCurrentTime(TimeFormat.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      showPlaceholder();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  /**
   * Stops blinking and leaves the elapsed time visible; does nothing until setCurrentTime has
   * found currentTimeView.
   */
  private void showPlaceholder()
  {
    if ((this.blinkTimer != null) && (this.currentTimeView != null))
    {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Reuses one Toast, so rapid toggles replace the text instead of queueing new toasts.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * When both buttons exist, exactly one is visible: pause only while the service is playing this
   * list, play otherwise.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = (isPlaying) && (isPlayingThisPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onTrackClicked(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    eventAction();
    getActivityTitleForAnalytics();
    AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_06bbc545ca");
  }
  
  /**
   * Each entry uses the track position as its item id and the action as its group id (6 info, 1
   * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. Entries
   * appear only for a valid index; info also needs a non-null item, and ringtone also needs a
   * device that can take calls.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneAllowed) && (isPhoneCapable())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audioplayer_1588494064_06bbc545ca_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * On return from the write-settings screen (request 50), the chain continues with the storage
   * step if the permission is now held and a request is pending; otherwise the pending request is
   * dropped. Every result is also passed to the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingPermissionGroup != -1) && (this.pendingPermissionItem != -1)) {
          requestStoragePermissionThenSet(this.pendingPermissionGroup, this.pendingPermissionItem);
        }
      }
      else
      {
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Play restarts the activity's current track (0 without a list) through a play intent, and pause
   * and stop are forwarded to the service. Previous and next go to the service only when it plays
   * this list; otherwise they just move the activity's current index and redraw.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int viewId = view.getId();
    if (viewId == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
        startService(intent);
        eventAction();
        getActivityTitleForAnalytics();
        AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_06bbc545ca");
      }
    }
    else if (viewId == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (viewId == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (viewId == R.id.prev)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (viewId == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
      switch (getRepeatMode())
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * The item id carries the track index and the group id the action. Ids of -1 and unknown groups
   * go to the superclass, and every handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info: remembers the item and shows progress dialog 3, whose onPrepareDialog starts the
    // metadata task that finally opens dialog 2.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          this.pendingTrack = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Ringtone, notification and alarm run the same chain: write-settings first when it is
    // missing, then the storage permission, then setAsSound.
    case 1: 
      if (this.ringtoneAllowed)
      {
        if (canWriteSettings()) {
          requestStoragePermissionThenSet(1, trackIndex);
        } else {
          requestWriteSettingsPermission(1, trackIndex);
        }
      }
      break;
    case 2: 
      if (this.notificationAllowed)
      {
        if (canWriteSettings()) {
          requestStoragePermissionThenSet(2, trackIndex);
        } else {
          requestWriteSettingsPermission(2, trackIndex);
        }
      }
      break;
    case 3: 
      if (this.alarmAllowed)
      {
        if (canWriteSettings()) {
          requestStoragePermissionThenSet(3, trackIndex);
        } else {
          requestWriteSettingsPermission(3, trackIndex);
        }
      }
      break;
    // Share uses describeTrack and falls back to listening_to with the app name when the text is
    // empty.
    case 4: 
      if (this.shareAllowed)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            String text = describeTrack(audioItem);
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AdStatusHelper.getAppName(this, this.artworkIndex)) : text;
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Download, then play. The PendingIntent repeats a play request for this track with the
    // playlist id, the manager's action prefix, the title and a PendingIntent that reloads the
    // saved playlist. Both PendingIntents get fresh request codes from IdGenerator, because
    // PendingIntents with equal intents and request codes are shared. A bound cache service starts
    // the download directly; otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
    // PendingIntent.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          int requestCode = IdGenerator.next();
          Playlist list = this.playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.mivorio.dev625086.app601991.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
          if (list != null) {
            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_ID", list.id);
          }
          playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588494064_06bbc545ca_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.TITLE", title);
          }
          Intent loadIntent = Audioplayer_1588494064_06bbc545ca_PlaylistManager.createLoadIntent(this, "Audioplayer_1588494064_06bbc545ca_playlist.json");
          playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (pendingIntent != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(downloadIntent);
            }
            eventAction();
            getActivityTitleForAnalytics();
            AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_06bbc545ca");
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download only, for downloadable items that are not live streams; the intent path sends
    // AUTOPLAY false.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          if (this.audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            this.audioCacheService.download(audioItem.uri);
          }
        }
      }
      break;
    // Cancelling needs the bound cache service; without it the selection has no effect.
    case 13: 
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null) {
          this.audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    // Both groups play the track just as a click on it does.
    case 14: 
    case 15: 
      playTrack(trackIndex);
      eventAction();
      getActivityTitleForAnalytics();
      AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_06bbc545ca");
      break;
    // Pause and stop act only on the service's current track when this same list is playing.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
      {
        this.audioService.startPosition = 0;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
      {
        this.audioService.startPosition = 0;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Restart from the beginning: the current track of this list is sought to 0 and its cached
    // position cleared, while another track only has its cached position set to 0, which needs the
    // cache service. The list is redrawn when anything changed.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean listChanged = false;
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
        {
          this.audioService.startPosition = 0;
          this.audioService.setAutoStart(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setPosition(this.playlist.getUri(trackIndex), 0);
          }
          listChanged = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setPosition(this.playlist.getUri(trackIndex), 0);
          listChanged = true;
        }
        if (listChanged)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes the cached file through the bound service, or through a DELETE intent when the
    // service is not bound.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          if (this.audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
          else
          {
            this.audioCacheService.deleteCache(audioItem.uri);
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
   * Sets up the views, then the saved state, then the playlist. If PlaylistManager is idle, an
   * expandable playlist is requested from it and arrives by broadcast; otherwise the list is built
   * here from the resource arrays and bound at once. If the manager is busy, the activity waits
   * for its broadcast and shows progress while it expands.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1588494064_06bbc545ca_activity_title);
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID (-1) keeps the id that the inflated layout declares; if inflation returns null,
      // the stub is hidden.
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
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
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrack = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      // A fetch in progress counts as restoring track info, which forces a fresh load with max age
      // 0 below.
      if (this.pendingTrack != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    if (!Audioplayer_1588494064_06bbc545ca_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588494064_06bbc545ca_track_types, R.array.Audioplayer_1588494064_06bbc545ca_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // 86400000 ms is 24 hours; showing or restoring track info asks for max age 0 instead.
        startPlaylistLoad((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.contentId = "Audioplayer_1588494064_06bbc545ca/playlist_23";
        Playlist.PlaylistExpander expanderWithTracks = expander.addTracks(this, R.array.Audioplayer_1588494064_06bbc545ca_track_files, R.array.Audioplayer_1588494064_06bbc545ca_track_titles, R.array.Audioplayer_1588494064_06bbc545ca_track_descriptions, R.array.Audioplayer_1588494064_06bbc545ca_track_types);
        expanderWithTracks.source = Playlist.PlaylistSource.AUTOMATIC;
        // The new list starts with the stored modes, so shuffle and repeat carry over between
        // launches.
        expanderWithTracks.shuffleMode = getShuffleMode();
        expanderWithTracks.repeatMode = getRepeatMode();
        expanderWithTracks.ownerClassName = getClass().getName();
        this.playlist = expanderWithTracks.build();
        refreshAdapter();
      }
    }
    else
    {
      // Fresh start while the manager is busy: expandability is decided here, because there is no
      // saved state to carry it.
      if (savedInstanceState == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588494064_06bbc545ca_track_types, R.array.Audioplayer_1588494064_06bbc545ca_track_files);
      }
      if (Audioplayer_1588494064_06bbc545ca_PlaylistManager.isExpanding(this)) {
        enableRefresh();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    applyThemeColor(-1);
  }
  
  /**
   * Managed dialogs. Dialog 2 shows the track info view, which is kept in trackInfoView for
   * onPrepareDialog, and dismissing it clears showingTrackInfo. Dialog 3 is an indeterminate
   * progress dialog whose cancel stops the running task and removes the dialog, so the next
   * showDialog(3) creates a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Audioplayer_1588494064_06bbc545ca.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Audioplayer_1588494064_06bbc545ca.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (Audioplayer_1588494064_06bbc545ca.this.currentTask != null)
          {
            Audioplayer_1588494064_06bbc545ca.this.currentTask.cancel(true);
            Audioplayer_1588494064_06bbc545ca.this.currentTask = null;
            Audioplayer_1588494064_06bbc545ca.this.pendingTrack = null;
            Audioplayer_1588494064_06bbc545ca.this.removeDialog(3);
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
   * Share becomes an always-shown action (2 is SHOW_AS_ACTION_ALWAYS) with its icon only when
   * shareVisible is set. Refresh is kept only with needRefreshAction, and a progress request made
   * before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressPending) {
        enableRefresh();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels the metadata task, drops the service reference and stops blinking; onStop has already
   * unbound the services.
   */
  @Override
  public void onDestroy()
  {
    if (this.currentTask != null)
    {
      this.currentTask.cancel(true);
      this.currentTask = null;
    }
    this.pendingTrack = null;
    this.audioService = null;
    this.blinkTimer.stop();
    super.onDestroy();
  }
  
  /**
   * Refresh saves the scroll position and expands the playlist again. Share text comes from the
   * service's now-playing text (unless it is no_track) plus the uri of a remote item, or from
   * describeTrack of the list's current item when the service has no track, and falls back to the
   * app name. The repeat entries need a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      saveScroll();
      expandPlaylist();
      eventAction();
      getActivityTitleForAnalytics();
      AnalyticsHelper.logEvent("Audio", "Refresh", "Audioplayer_1588494064_06bbc545ca");
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = describeTrack(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AdStatusHelper.getAppName(this, this.artworkIndex)) : text;
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(item));
  }
  
  /**
   * Saves the list position on every pause so restoreScroll can return to it.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveScroll();
    this.retainingInstance = false;
  }
  
  /**
   * For dialog 2, each section (title, artist, album, year, stream info, description) is shown
   * only when its text is non-empty, and the title falls back to track_has_no_title. For dialog 3,
   * this starts the metadata task for pendingTrack.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Posted to the ScrollView so the saved offset is applied after this method returns,
            // once the text just set is in place.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audioplayer_1588494064_06bbc545ca.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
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
    }
    else if (id == 3)
    {
      // Live streams use StreamMetadataTask unless their uri equals lastBadHtml, in which case the
      // dialog opens with an empty result. Assets are opened under the playlist folder, so folder
      // music and uri a.mp3 give music/a.mp3. Anything else goes to LocalMetadataTask with the
      // uri.
      final AudioItem item = this.pendingTrack;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (isNewBadHtml(item.uri))
          {
            this.pendingTrack = item;
            StreamMetadataTask streamTask = new StreamMetadataTask(new TrackLoadListener(this, item));
            this.currentTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          loadTrackInfo(item, LoadResult.empty());
          return;
        }
        this.pendingTrack = item;
        MetadataTask.Listener listener = new MetadataTask.Listener()
        {
          @Override
          public final void onResult(LoadResult result)
          {
            Audioplayer_1588494064_06bbc545ca.this.loadTrackInfo(item, result);
          }
        };
        if (item.isAsset())
        {
          AssetMetadataTask assetTask = new AssetMetadataTask(listener);
          this.currentTask = assetTask;
          try
          {
            String assetName = item.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + assetName : assetName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the dialog still opens, with a null result, so only
            // the title and description show.
            e.printStackTrace();
            this.currentTask = null;
            this.pendingTrack = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audioplayer_1588494064_06bbc545ca.this.loadTrackInfo(item, null);
                }
              });
            }
          }
          return;
        }
        LocalMetadataTask localTask = new LocalMetadataTask(listener);
        this.currentTask = localTask;
        localTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item the progress dialog is removed through a post, so the removal runs
      // after the current showDialog call returns.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audioplayer_1588494064_06bbc545ca.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem shuffleChoice = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleChoice != null) {
          shuffleChoice.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatChoiceId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK: 
          repeatChoiceId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          repeatChoiceId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
        if (repeatChoice != null) {
          repeatChoice.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Maps request codes 1, 2 and 3 back to sound types 1, 2 and 4 and sets the pending track. A
   * denial sets nothing, and the pending pair is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingPermissionItem, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingPermissionItem, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingPermissionItem, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingPermissionGroup = -1;
    this.pendingPermissionItem = -1;
  }
  
  /**
   * Only for expandable playlists: after an EXPANDED status the playlist is expanded again, and
   * after SAVED the saved file is loaded with a 24-hour max age; other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdHelper.reset();
      PlaylistStatus status = Audioplayer_1588494064_06bbc545ca_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The scroll offset is read from the live dialog and written only while the dialog is showing;
   * otherwise TrackInfoScrollY is absent and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrack);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds the player service with a START intent unless it is already bound or binding, binds the
   * cache service, and registers the three local receivers; the null checks keep each registration
   * single across repeated starts. refreshControls then draws whatever state audioService
   * currently holds.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerKind = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent startIntent = new Intent("com.mivorio.dev625086.app601991.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
      bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound as well, so that cacheConnection selects its index files.
    if (!this.cacheBound) {
      this.cacheBound = bindService(new Intent("com.mivorio.dev625086.app601991.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev625086.app601991.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev625086.app601991.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app601991.Audioplayer_1588494064_06bbc545ca.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_06bbc545ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_06bbc545ca.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_06bbc545ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_06bbc545ca.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    refreshControls();
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services and unregisters the receivers. It also drops the cached seek
   * bar and title views so the next start finds them again.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audioplayer_1588494064_06bbc545ca_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if ((this.serviceBound) || (this.serviceBinding))
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    disableRefresh();
  }
  
  /**
   * A background of -1 leaves the controls' background unchanged; the text colour goes to
   * applyThemeColor, where -1 means derive it from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColor(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Ignores everything unless the service plays this list. Preparing shows the now-playing title,
   * the pause button and a zeroed position; Stopped resets progress and blanks a title other than
   * no_track. Playing runs refreshControls, which restarts the position updater, and Paused starts
   * blinking. Every state change redraws the list.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.STATE");
        intent.getIntExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          showPlaceholder();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped: 
          resetProgress();
          updatePlayPauseButtons(false);
          showPlaceholder();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          refreshControls();
          updatePlayPauseButtons(true);
          showPlaceholder();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Position broadcasts move the seek bar and label directly, between updater ticks.
      if ("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev625086.app601991.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
        return;
      }
      // An empty text becomes no_track. A non-empty text is blanked while the service is stopped
      // and the title shows something other than no_track.
      if ("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // Errors replace the title with the message when the broadcast carries one.
      if ((!"com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev625086.app601991.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Background reconciliation that runs once the cache service connects. For each playlist item
   * with a cache entry, a downloaded entry whose file is gone is marked incomplete, and a
   * DOWNLOADED entry not yet flagged is flagged if its file exists or reset to NONE otherwise.
   * With a service, QUEUED entries are downloaded when downloads are allowed, stale PLAYING or
   * STREAMING states become STOPPED, and the current track gets PLAYING, STREAMING or PAUSED. The
   * result says whether any entry changed.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Set by cacheConnection before execute; the background loop reads the owner's playlist and
     * services through it.
     */
    Audioplayer_1588494064_06bbc545ca owner;
    
    CacheSyncTask() {}
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist ownerPlaylist = owner.playlist;
      boolean needsRefresh = false;
      if ((ownerPlaylist != null) && (owner.audioCacheService != null))
      {
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (owner.audioService != null)
        {
          boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
          // When another list is playing, currentItem is AudioItem.empty(), and isCurrent compares
          // each item against it.
          AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = owner.playlist.size();
          needsRefresh = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem item = owner.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameTrack(currentItem);
              if (owner.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if (!owner.isCachedFileAvailable(cacheItem.fileName))
                  {
                    owner.audioCacheService.setComplete(uri, false);
                    needsRefresh = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (owner.isCachedFileAvailable(cacheItem.fileName)) {
                    owner.audioCacheService.setComplete(uri, true);
                  } else {
                    owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  needsRefresh = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    owner.audioCacheService.download(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playingThisPlaylist) || (!isCurrent)))
                {
                  // A track marked as playing or streaming that is not the service's current one
                  // in this list is reset to STOPPED.
                  owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  needsRefresh = true;
                }
              }
              if ((playingThisPlaylist) && (isCurrent))
              {
                CacheItem.CacheState playState;
                if (owner.audioService.isPlaying())
                {
                  if (owner.audioService.isStreaming()) {
                    playState = CacheItem.CacheState.STREAMING;
                  } else {
                    playState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // A stopped service leaves the current track's entry as it is.
                  if (!owner.audioService.isPaused()) {
                    continue;
                  }
                  playState = CacheItem.CacheState.PAUSED;
                }
                owner.audioCacheService.setState(uri, playState);
                needsRefresh = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file checks run.
          int count = owner.playlist.size();
          needsRefresh = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem item = owner.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              if (owner.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if (owner.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  owner.audioCacheService.setComplete(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (owner.isCachedFileAvailable(cacheItem.fileName)) {
                    owner.audioCacheService.setComplete(uri, true);
                  } else {
                    owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                needsRefresh = true;
              }
            }
          }
        }
      }
      else if (owner.playlist != null)
      {
        AudioCacheService cacheService = owner.audioCacheService;
      }
      return needsRefresh;
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * Redraws the list only when the task was not cancelled and something changed.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean needsRefresh = (Boolean)result;
      if ((!isCancelled()) && (needsRefresh) && (owner.recyclerView != null))
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Handles PlaylistManager replies. LOADED and EXPANDED adopt the new list with the current
   * shuffle and repeat modes, sync it with the service and redraw; LOADED also saves it and
   * refreshes the controls, and EXPANDED stops the refresh progress. NOT_LOADED falls back to
   * expanding, and an ERROR with status ERROR_EXPANDING stops the progress.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean playlistLoaded = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_06bbc545ca.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (playlistLoaded)
      {
        // Decided before the list is replaced: the service gets the new list only if it exists and
        // holds either no list or one that isSameAs the old list.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          updateService = false;
        }
        // Modes are read before the swap, because getRepeatMode and getShuffleMode can fall back
        // to the current playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audioplayer_1588494064_06bbc545ca_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          // Saved again at once, with the modes just applied.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshControls();
          if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_06bbc545ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_06bbc545ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audioplayer_1588494064_06bbc545ca_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        disableRefresh();
        return;
      }
      if ((!"com.mivorio.dev625086.app601991.Audioplayer_1588494064_06bbc545ca.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_06bbc545ca.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for an unknown status name.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING: 
            disableRefresh();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev625086.app601991.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
