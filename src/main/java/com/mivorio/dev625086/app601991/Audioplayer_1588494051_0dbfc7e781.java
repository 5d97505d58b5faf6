/*
 * Shows an audio playlist in a RecyclerView, binds to AudioService for playback and
 * AudioCacheService for downloads, and mirrors playback in the buttons, seek bar, time labels,
 * title and shuffle/repeat indicators. The playlist is built at once from resource arrays or, when
 * expandable, loaded or expanded by the playlist manager service. The manager answers with local
 * broadcasts, while the result sits in its static current playlist. onStart binds both services
 * and registers three local receivers, and onStop undoes this, so service calls are null-checked.
 * Context menu actions set ringtones after a permission chain, fill a track info dialog from
 * metadata tasks and drive caching, while shuffle and repeat modes persist in preferences.
 */
package com.mivorio.dev625086.app601991;

import android.Manifest;
import android.app.Activity;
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
 * Acts as the click listener for the transport buttons and as the playlist adapter's track-click
 * and context-menu callbacks, which refreshList hands to the adapter as this. All state lives in
 * instance fields apart from the two statics, so a recreated activity rebuilds its service links
 * in onStart.
 */
public class Audioplayer_1588494051_0dbfc7e781 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * One checker shared by every instance of the activity; isParentReachable asks it whether the
	 * parent keyed "material" can be reached.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		// The analytics title comes from a string resource, so it follows the device locale.
		return getString(R.string.Audioplayer_1588494051_0dbfc7e781_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activities are listed in a string-array resource rather than in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Holds the toolbar swatch colour once onToolbarSwatchReady receives one other than -1; it is
	 * applied as the background of the music controls.
	 */
	private int toolbarColor;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Passed to AdStatusHelper.getAppName to build the fallback share text when no track
	 * description is available.
	 */
	int sourceType = -1;
	private static final String ANALYTICS_TYPE = "Audio";
	private String statusText;

	/**
	 * Builds the event name from ANALYTICS_TYPE, lowercased with a suffix: "Audio" gives
	 * "audio_event".
	 */
	private static String getEventName() {
		return ANALYTICS_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Request codes 1 to 3 serve twice: as the runtime request code for storage permission and as
	 * the key that setTrackAsWithPermission and onRequestPermissionsResult map to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_SDCARD_RINGTONE = 1;
	private static final int REQUEST_SDCARD_NOTIFICATION = 2;
	private static final int REQUEST_SDCARD_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending set-as action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Together with pendingTrackIndex, remembers which set-as action and which track wait on a
	 * permission answer. A value of -1 in either means nothing is pending, and each refusal or
	 * cancel path resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences, so this default only holds until the first
	 * start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the toast on screen
	 * instead of queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Colour for active controls; applyThemeColors replaces this default with the toolbar theme's
	 * text colour or a swatch colour.
	 */
	private int tintColor = 0xDfffffff;
	/**
	 * Colour for inactive shuffle and repeat indicators; it starts equal to tintColor and is
	 * recomputed from it in applyThemeColors.
	 */
	private int dimColor = tintColor;

	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding turns true as soon as
	 * bindService is called, so onStart does not bind twice while a connection is still pending.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each receiver field is non-null only between onStart and onStop, and the null checks in
	 * onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them. shareInToolbar instead decides whether the toolbar share
	 * item survives onCreateOptionsMenu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareInToolbar = false;

	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Name of the private preferences file that holds PLAYLIST_MODE and REPEAT_MODE, shared by
	 * every instance of this activity.
	 */
	private static final String PREF_FILE_NAME = "com.mivorio.dev625086.app601991" + ".AudioActivity";

	/**
	 * Reacts to AudioService broadcasts delivered through LocalBroadcastManager. As an inner class
	 * it updates the activity's views and fields directly. It is registered in onStart and
	 * unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts about a different playlist are dropped, so playing another screen's
			// playlist does not disturb these controls. With no bound service, every broadcast is
			// dropped.
			if (!isPlayingThisPlaylist()) {
				return; // Not for us!
			}
			if ("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.STATE");
				intent.getIntExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant. Enum.valueOf
				// throws IllegalArgumentException for an unknown name and NullPointerException for
				// a missing one.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// A new track is loading: the title comes from the service, the pause button
					// is shown, blinking stops and the position resets to 0:00 until
					// POSITION_CHANGED broadcasts arrive.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Paused: the play button returns, and the blinker toggles the elapsed-time
					// label on and off until playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						// refreshPlaybackUi reads duration and position from the service and
						// starts the once-a-second progress poller.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Stopped:
						// Stopped: onStop nulls seekBar, so it is looked up again here before
						// being reset to zero.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked only when it holds a message other than the
						// no-track text, so a no-track label is left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(""); // Only reset the title if there's a message in there already
						}
						break;
					default:
						break;
				}

				// Redraws the rows so the adapter can show the new state of the current track.
				// recyclerView is used without a null check, which relies on onCreate having found
				// it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION extra is in the same units as the seek bar's maximum, which
				// refreshPlaybackUi sets from getDuration. TimeFormat.format turns it into the
				// label text.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev625086.app601991.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. If the service has stopped
				// and the title already holds a message, the title is blanked instead, matching
				// the Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = ""; // Only reset the title if there's a message in there already
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev625086.app601991.broadcast.ERROR".equals(action)) {
				// Error text replaces the track title; without a message extra the title is left
				// unchanged.
				final String message = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts; onStart registers it
	 * and onStop unregisters it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev625086.app601991.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles results from the playlist manager service. The broadcasts carry no playlist; the
	 * loaded or expanded playlist is read from the manager's static getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev625086.app601991.Audioplayer_1588494051_0dbfc7e781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service's playlist is replaced only when the service holds this same
				// playlist or holds none, so a service playing another playlist keeps it. A null
				// audioService also sets updateService to false, which guards the setPlaylist call
				// below.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// Modes are resolved before playlist is replaced, so the saved preferences, not
				// whatever the file carried, become the modes of the loaded playlist.
				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				final Playlist loaded = Audioplayer_1588494051_0dbfc7e781_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist moves the service's current index onto the new instance
					// when the service holds an equivalent playlist; refreshList then points the
					// adapter at it.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					// Writes the freshly loaded playlist back through the manager, which also
					// stores it as the manager's current playlist.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// If the service is paused on this playlist, the elapsed-time label resumes
					// blinking as it does on a Paused broadcast.
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494051_0dbfc7e781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was accepted, so the playlist is expanded from the resource
				// arrays. The answer arrives as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494051_0dbfc7e781.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, but without saving, because expandPlaylist
				// already asks the manager to save after expanding. It also stops the refresh
				// progress even when no playlist was produced.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				final Playlist loaded = Audioplayer_1588494051_0dbfc7e781_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494051_0dbfc7e781.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494051_0dbfc7e781.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING is
				// acted on, by stopping the refresh progress that expandPlaylist started.
				final String statusName = intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Connection to AudioService; it is bound in onStart and in playTrack, and unbound in onStop.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder serviceBinder) {
			// The binder exposes the service through serviceReference. The result is null-checked
			// below before use, but serviceBound is set either way.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null
					&& isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Reconciles playlists. A service without tracks receives this playlist without
			// auto-starting. A service already holding the same playlist wins, and its instance is
			// adopted so the list shows its current index and state. A service on a different
			// playlist is left alone.
			if (playlist != null && audioService != null) {
				final Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						((PlaylistAdapter) adapter).setPlaylist(svcPlaylist);
					}
				}
				// A track requested through the AutoPlayTrack intent extra is played once the
				// service exists, then cleared so a reconnection does not replay it. autoPlayFirst
				// plays track 0 under the same rule.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Indicators are refreshed even without a playlist, since resolveShuffleMode and
			// resolveRepeatMode can fall back to the service.
			updateShuffleIndicator(resolveShuffleMode());
			updateRepeatIndicator(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the old service until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService, bound in onStart. Each connection selects
	 * "audio_cache.dat", loads this activity's own cache file for merging, and starts a
	 * CacheSyncTask, which onStop cancels.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder serviceBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;
			cacheService.select("audio_cache.dat");
			cacheService.loadForMerge("Audioplayer_1588494051_0dbfc7e781_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// doInBackground reads every field through activity, so this must be set before
			// execute.
			cacheSyncTask.activity = Audioplayer_1588494051_0dbfc7e781.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// Disconnection clears infoTask, but cacheService stays referenced.
			infoTask = null;
		}
	};

	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist this screen shows. It may be replaced by a loaded, expanded or service-held
	 * instance, so the code compares it with the service's playlist through isSameAs rather than
	 * by reference.
	 */
	private Playlist playlist;
	private StreamMetadataTask infoTask;
	/**
	 * The toolbar refresh item. It is null before onCreateOptionsMenu runs and stays null when
	 * needRefreshAction is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when startRefreshProgress is called before the menu exists, so onCreateOptionsMenu can
	 * start the progress then. It is saved across recreation.
	 */
	private boolean refreshProgressPending;
	/**
	 * Whether the options menu keeps the refresh item; set to true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Created with the activity, so it posts to the main thread. Metadata callbacks use it to swap
	 * dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * True when the track resource arrays describe a playlist that the manager must expand. It
	 * decides whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Ids for the Activity's managed dialogs: 2 is the track info dialog, and 3 is the progress
	 * dialog shown while metadata is fetched.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_TRACK_INFO_PROGRESS = 3;
	/**
	 * True while the info dialog is up or its data is being fetched; the dialog's OK and cancel
	 * listeners reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * The inflated track info layout, created in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState for its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog sections; a null or empty text hides its section. All of them are
	 * saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched. A non-null value means the progress dialog is
	 * still waiting. It is saved as a parcelable so a recreated activity knows the fetch was
	 * pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task. It is cancelled by onDestroy and by cancelling the progress
	 * dialog, and cleared when a result arrives.
	 */
	MetadataTask activeTask;
	private static final String SERVICE_INTENT_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev625086.app601991.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String SERVICE_INTENT_EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev625086.app601991.extra.PLAYLIST_LOAD_INTENT";
	/**
	 * The last stream uri that isNewBadHtml compares against. It is volatile, so a write from
	 * another thread is seen by the main thread, and it is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retaining;

	/**
	 * Inflates the controls, wires listeners and the list, restores dialog and menu state, then
	 * builds or requests the playlist. Services are not bound here; onStart binds them, and their
	 * connection callback applies any pending autoplay.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1588494051_0dbfc7e781_activity_title);

		// The stub becomes the music controls layout. With View.NO_ID, the inflated root keeps the
		// id from its own layout instead of one assigned by the stub.
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			final View musicControlsInflated = musicControls.inflate();
			if (musicControlsInflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Both transport buttons are cached in fields because updatePlayPauseButtons toggles their
		// visibility on every state change; the other buttons only need their listener.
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True while track info is shown or still being fetched
		boolean showingTrackInfo = false;
		// The local showingTrackInfo also becomes true when a fetch was in progress
		// (GettingTrackInfo present), while the field keeps only the saved flag. The local is used
		// below to choose the playlist's maximum age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			final String badHtml = savedInstanceState.getString("LastBad7Html");
			lastBadHtml = badHtml;
			AudioItem tmpItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoItem = tmpItem;
			if (tmpItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			String tmp = savedInstanceState.getString("StatusText");
			statusText = tmp;
			if (tmp != null) {
				// Restored status text is shown right away, before the service connects and
				// refreshPlaybackUi may replace it.
				setTrackTitle(tmp);
			}
			// Menu progress flags are restored because the manager may still be loading or
			// expanding, in which case they are not recomputed below.
			final boolean tmpFlag = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshProgressPending = tmpFlag;
			final boolean tmpNeedRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			needRefreshAction = tmpNeedRefresh;
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// -1 means no track was requested; otherwise the track is played once the service and
			// the playlist are both ready.
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// While the manager is idle, an expandable playlist is loaded asynchronously, while
		// a fixed one is built synchronously from the resource arrays. While it is still loading
		// or expanding, the saved flags are kept and only a fresh start recomputes them.
		if (!Audioplayer_1588494051_0dbfc7e781_PlaylistManager.isLoading(this)) {
			// Expandable playlists need the manager and a refresh action, and the load answer
			// arrives through PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1588494051_0dbfc7e781_track_types,
					R.array.Audioplayer_1588494051_0dbfc7e781_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start accepts a saved playlist up to 24 hours old: 24 × 60 × 60 × 1000 =
				// 86,400,000 ms. When a track info dialog is being restored, 0 is passed instead.
				final long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo)
						? (24L * 60L * 60L * 1000L) : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// A fixed playlist is assembled here from the files, titles, descriptions and
				// types arrays with the saved modes, and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.contentId = "Audioplayer_1588494051_0dbfc7e781/playlist_17";
				expander = expander.addTracks(this,
						R.array.Audioplayer_1588494051_0dbfc7e781_track_files,
						R.array.Audioplayer_1588494051_0dbfc7e781_track_titles,
						R.array.Audioplayer_1588494051_0dbfc7e781_track_descriptions,
						R.array.Audioplayer_1588494051_0dbfc7e781_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = resolveShuffleMode();
				expander.repeatMode = resolveRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// A recreated activity keeps the restored flags; only a fresh start recomputes them
			// from the resource arrays.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this,
						R.array.Audioplayer_1588494051_0dbfc7e781_track_types,
						R.array.Audioplayer_1588494051_0dbfc7e781_track_files);
				playlistExpandable = needRefreshAction;
			}
			// Shows refresh progress if the manager is mid-expansion. If the menu is not built
			// yet, the request is held in refreshProgressPending.
			if (Audioplayer_1588494051_0dbfc7e781_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layoutView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layoutView);

		Display defaultDisplay =
				((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 asks applyThemeColors to take the text colour from the toolbar theme;
		// onToolbarSwatchReady later calls it again with the swatch's text colour.
		applyThemeColors(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything that onCreate reads back, so the keys here and there must stay identical,
	 * including LastBad7Html.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The parcelable is written only while a fetch is pending, and its presence tells onCreate
		// that track info is still being shown.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll position is read from the dialog's view so it can be restored later.
			final View scroller = trackInfoView.findViewById(R.id.scrollview);
			// The scroll offset is saved only while the dialog is showing. Otherwise the
			// TrackInfoScrollY key is absent, and onCreate reads it as 0.
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// State of the refresh menu item
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Each pause stores the list's scroll position, the playback state and the current track in
	 * the activity's preferences.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retaining = false;
	}

	private int lastRotation = -1;

	/**
	 * On return from the stopped state, an expandable playlist is refreshed. An EXPANDED manager
	 * status triggers a re-expansion, and a SAVED one triggers a reload that accepts a file up to
	 * 24 hours old. Other statuses leave the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			final PlaylistStatus status = Audioplayer_1588494051_0dbfc7e781_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Just need to re-expand the playlist
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAgeMillis = (24L * 60L * 60L * 1000L);
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * True only when the service is bound and holds a playlist that isSameAs this screen's one.
	 * Broadcasts, buttons and the seek bar act only in this case.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Checks if the app may write system settings. Always true below Android 6.0.
	 *
	 * @return True if settings may be written.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Records the pending action and track, then explains the need for write-settings access. OK
	 * opens the system screen for this package, and the answer returns in onActivityResult under
	 * REQUEST_WRITE_SETTINGS. Cancel, any other button or a dismissal clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog
				(
						getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE: {
										final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										intent.setData(Uri.parse("package:com.mivorio.dev625086.app601991"));
										startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
									}
									break;
									case Dialog.BUTTON_NEGATIVE: {
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
									}
									break;
									default: {
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
									}
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						}
				);
	}

	/**
	 * Both buttons share one click listener, so callers switch on the button id. Dismissing
	 * without pressing a button goes to cancelListener.
	 */
	private void showPermissionDialog(
			final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Ignores null or empty messages. The toast is created once with empty text and then given new
	 * text, so rapid mode changes show only the latest message.
	 */
	private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView titleView;
	private int autoPlayTrack = -1;

	/**
	 * Looks the label up only on first use and keeps it. If the layout has no such view, nothing
	 * is shown.
	 */
	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Cancels any metadata task so its callback does not post dialog changes to a destroyed
	 * activity. It then drops the pending item and the service reference and stops the blinker
	 * before the superclass tears the activity down.
	 */
	@Override
	public void onDestroy() {
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, because the broadcast handlers,
	 * refreshPlaybackUi and onSaveInstanceState read it.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Called when the user returns from the write-settings screen. If access was granted and an
	 * action is pending, it continues to the storage permission step; if not, the pending pair is
	 * dropped. The superclass is called for every request code.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setTrackAsWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays. It first
	 * sets the manager's current playlist from an expander carrying only this screen's content id,
	 * modes and owner. The manager saves the result to the JSON file and answers with
	 * PLAYLIST_EXPANDED or an ERROR status, while the refresh progress runs.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494051_0dbfc7e781.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audioplayer_1588494051_0dbfc7e781_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.contentId = "Audioplayer_1588494051_0dbfc7e781/playlist_17";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audioplayer_1588494051_0dbfc7e781_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588494051_0dbfc7e781_track_files);
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588494051_0dbfc7e781_track_titles);
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588494051_0dbfc7e781_track_descriptions);
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588494051_0dbfc7e781_track_types);
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494051_0dbfc7e781_playlist.json");
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Requests the saved playlist file. The manager answers with PLAYLIST_LOADED, or with
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist. maxAgeMillis is passed through
	 * unchanged.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494051_0dbfc7e781.PlaylistManager.action.LOAD",
				null,
				this,
				Audioplayer_1588494051_0dbfc7e781_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494051_0dbfc7e781_playlist.json");
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist is handed over through the manager's
	 * static setter before the service is started.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494051_0dbfc7e781.PlaylistManager.action.SAVE",
				null,
				this,
				Audioplayer_1588494051_0dbfc7e781_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494051_0dbfc7e781_playlist.json");
		Audioplayer_1588494051_0dbfc7e781_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track where possible.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// With no service playlist, newPlaylist is handed over directly. Otherwise the method
		// returns without touching the service when the service's contents differ from this
		// screen's playlist and the service's playlist is not the same as newPlaylist.
		if (audioService != null && newPlaylist != null) {
			final Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				// prepareComparison is called before contentEquals. The comparison is against the
				// activity's current playlist, not against newPlaylist.
				Playlist.prepareComparison();
				if (!svcPlaylist.contentEquals(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item the service is
					// playing; otherwise the playing item is looked up in newPlaylist by item,
					// then by uri. Example: the service's list says index 3, but it plays item X,
					// which sits at 5 in newPlaylist, so 5 becomes current. An index of -1 or an
					// out-of-range index is not applied.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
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
				// The service's playback state is copied onto newPlaylist whenever the service has
				// a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist or the checks above allowed the hand-over;
			// from here on the service works on newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved scroll position. With a bound service it also carries out a pending autoplay
	 * request.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audioplayer_1588494051_0dbfc7e781));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// The requested track is played only if the service already has a track or is
				// paused on another playlist. Either way autoPlayTrack is cleared, so the request
				// runs once.
				if (audioService.hasTrack()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.hasTrack()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// Without any request the method returns early, leaving autoPlayFirst as it is.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Scrolls to the index saved by saveListState in the activity's own preferences, or to the top
	 * when none is saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences pref = getPreferences(Activity.MODE_PRIVATE);
		if (pref != null) {
			final int index = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * When no row is completely visible, findFirstCompletelyVisibleItemPosition returns -1, and 0
	 * is stored instead. The player state name and current index are stored beside it, and commit
	 * writes them synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			final SharedPreferences pref = getPreferences(Activity.MODE_PRIVATE);
			if (pref != null) {
				final SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Routes the transport and indicator buttons. Play hands this playlist to the service and
	 * starts its play action at the current index. Prev and next go through the service only when
	 * it plays this playlist; otherwise they move this playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, the play intent asks for track 0.
				final int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				// Logs a Play event with the activity's class name as the label.
				AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494051_0dbfc7e781");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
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
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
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
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
			// switches back to SEQUENTIAL.
			final Playlist.ShuffleMode shuffle = resolveShuffleMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting a
			// description at each step.
			final Playlist.RepeatMode repeatMode = resolveRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Builds the per-track menu. The group id encodes the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id is the track index, which
	 * onContextItemSelected decodes. Nothing is added for an invalid index.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the flag and a phone radio, mirroring the check in
			// setTrackAs.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns true when the telephony service reports any phone type other than PHONE_TYPE_NONE,
	 * and also when no TelephonyManager is available at all.
	 */
	private boolean hasPhoneService() {
		boolean result = false;
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			final int phoneType = manager.getPhoneType();
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Decodes the item id as the track index and the group id as the action. Groups 1 to 3 run the
	 * set-as permission chain, 6 opens track info, 4 shares, and 11 to 19 control caching and
	 * playback of the chosen track. Unknown groups and id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			case 1: {
				if (ringtoneEnabled) {
					// Write-settings access is checked first, and setTrackAsWithPermission then
					// handles storage permission, so both grants are needed before the track is
					// set.
					final boolean haveWritePermission = canWriteSettings();
					if (haveWritePermission) {
						setTrackAsWithPermission(REQUEST_SDCARD_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(REQUEST_SDCARD_RINGTONE, index);
					}
				}
			}
			break;
			case 2: {
				if (notificationEnabled) {
					final boolean haveWritePermission = canWriteSettings();
					if (haveWritePermission) {
						setTrackAsWithPermission(REQUEST_SDCARD_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_SDCARD_NOTIFICATION, index);
					}
				}
			}
			break;
			case 3: {
				if (alarmEnabled) {
					final boolean haveWritePermission = canWriteSettings();
					if (haveWritePermission) {
						setTrackAsWithPermission(REQUEST_SDCARD_ALARM, index);
					} else {
						requestWriteSettingsPermission(REQUEST_SDCARD_ALARM, index);
					}
				}
			}
			break;
			case 6: {
				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if (item != null) {
						// The item is stored and the progress dialog shown; onPrepareDialog starts
						// the metadata fetch for it.
						trackInfoItem = item;
						showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
					}
				}
			}
			break;
			case 4: {
				if (shareEnabled) {
					Intent share = null;
					if (playlist != null) {
						final AudioItem item = playlist.getItem(index);
						if (item != null) {
							// describeTrack builds the share text, and the app-name fallback
							// applies when its result is empty.
							String text = describeTrack(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AdStatusHelper.getAppName(this, sourceType));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
			}
			break;
			case 11: {
				// Download the track and play it once cached
				if (playlist != null) {
					// Only cacheable, non-live items qualify. A play intent for AudioService
					// carries the track index, playlist id, manager action prefix, title and a
					// PendingIntent that reloads the playlist file. That intent is wrapped as a
					// PendingIntent and handed to the cache service as its autoplay intent.
					final AudioItem item = playlist.getItem(index);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// IdGenerator.next supplies a separate request code for each
						// PendingIntent, so they stay distinct from each other and from earlier
						// ones.
						final int requestCode = IdGenerator.next();
						final String title = item.title;
						final Intent saveIntent = new Intent("com.mivorio.dev625086.app601991.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						saveIntent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", index);
						saveIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							saveIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_ID", playlist.id);
						}
						saveIntent.putExtra(SERVICE_INTENT_EXTRA_PLAYLIST_MANAGER_PREFIX, Audioplayer_1588494051_0dbfc7e781_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							saveIntent.putExtra("com.mivorio.dev625086.app601991.extra.TITLE", title);
						}
						final Intent loadIntent = Audioplayer_1588494051_0dbfc7e781_PlaylistManager.createLoadIntent(this,
								"Audioplayer_1588494051_0dbfc7e781_playlist.json");
						saveIntent.putExtra(SERVICE_INTENT_EXTRA_PLAYLIST_LOAD_INTENT,
								PendingIntent.getService(this, IdGenerator.next(),
										loadIntent, 0));
						final PendingIntent cachingCompleteIntent = PendingIntent.getService(this, requestCode,
								saveIntent, 0);
						if (cachingCompleteIntent != null) {
							// A bound cache service is called directly. Otherwise the same request
							// goes out as a DOWNLOAD intent with the uri, the autoplay flag and
							// the completion intent.
							if (cacheService != null) {
								cacheService.startDownload(item.uri, false, true, cachingCompleteIntent);
							} else {
								final Intent serviceIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY_INTENT", cachingCompleteIntent);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494051_0dbfc7e781");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			case 12: {
				// Queue the track for download
				if (playlist != null) {
					// Queues the download without autoplay, through the bound service when
					// available or through a DOWNLOAD intent otherwise.
					final AudioItem item = playlist.getItem(index);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.uri);
						} else {
							final Intent serviceIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", item.uri);
							serviceIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
			}
			break;
			case 13: {
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					final AudioItem item = playlist.getItem(index);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
			}
			break;
			case 14:
			case 15: {
				// Groups 14 and 15 both play the track and log a Play event.
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494051_0dbfc7e781");
			}
			break;
			case 16: {
				// Pause, if this is the service's current track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
					// Acts only when the service holds this playlist and the index is valid. The
					// index itself is not sent, so the pause applies to the service's current
					// track.
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
			case 17: {
				// Stop, if this is the service's current track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
					// As with pause, the stop applies to the service's current track, not
					// necessarily to the clicked one.
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
			case 18: {
				// Rewind the track to its start
				if (audioService != null && playlist != null) {
					// If the service holds this playlist, playback seeks to 0 and the cached
					// position is reset. Otherwise only the cache service's stored position for
					// the track is reset. The list is redrawn only when something changed.
					boolean playbackStatusChanged = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(index), 0);
						}
						playbackStatusChanged = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(index), 0);
						playbackStatusChanged = true;
					}
					if (playbackStatusChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case 19: {
				// Delete the cached file
				if (playlist != null) {
					// Deletes the cached copy through the bound service, or through a DELETE
					// intent when the service is not bound.
					final AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCache(item.uri);
						} else {
							final Intent serviceIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", item.uri);
							startService(serviceIntent);
						}
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Returning true marks the selection as consumed.
		return true;
	}

	/**
	 * Sets the current index and looks up the item through the adapter. With a bound service, it
	 * hands the playlist over and starts the play action for that index. Nothing happens when the
	 * adapter yields no item or there is no service.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter, not the playlist, is asked for the item, so the adapter must show this same
		// playlist.
		final AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				final String action = audioService.getPlayAction();
				final Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", index);
				startService(intent);
				// titleView is cleared so that the next setTrackTitle finds the view again.
				titleView = null;
				// If the connection is not up yet, the same play intent is used to bind; otherwise
				// the controls are refreshed right away.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * The named preferences file is shared by all instances, unlike getPreferences, which is
	 * scoped to this activity and holds the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * With -1 the tint is the toolbar theme's text colour, otherwise the given colour; the dim
	 * colour is the theme's inactive variant of that tint. Buttons, title and time labels get the
	 * tint, and the shuffle and repeat indicators start dimmed. If the theme attribute is missing,
	 * the tint keeps its previous value and the dim colour equals it.
	 */
	private void applyThemeColors(final int swatch) {
		if (swatch == -1) {
			final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				final int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				tintColor = color;
			}
		} else {
			tintColor = swatch;
		}
		dimColor = tintColor;
		final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			final int color = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId),
					tintColor);
			dimColor = color;
		}

		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(tintColor);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(tintColor);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(tintColor);
		}
	}

	private void startRefreshProgress() {
		// The options menu may not exist yet; if so, start the progress once it is created.
		if (refreshItem != null) {
			// Expanding the refresh item's action view shows its progress, and the pending flag is
			// cleared because the request is now carried out.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Collapses the refresh action view when it exists and clears any pending request, so a later
	 * menu creation does not restart it.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgressPending = false;
	}

	/**
	 * Keeps the share item only when shareInToolbar is set and the refresh item only when
	 * needRefreshAction is set. A progress request that arrived before the menu existed is started
	 * now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInToolbar) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		// Reloads the content ad into the same layout when the superclass signals a delayed ad
		// load.
		super.onDelayedAdLoad();
		LinearLayout layoutView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layoutView);
	}

	/**
	 * Share builds its text from what the service plays, or from this playlist's current item, or
	 * falls back to the app name. The shuffle choices do not set handled, so the superclass also
	 * receives them. The repeat choices count as handled only when there is a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String text = "";
				// With a track in the service, the text is the listening-to string around the
				// now-playing text, followed by the item's uri when it is a web uri. Example: now
				// playing "Song A" with a web uri gives the listening-to text for "Song A", then a
				// space and the uri.
				if (audioService != null && audioService.hasTrack()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem item2 = playlist.getCurrentItem();
					text = describeTrack(item2);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AdStatusHelper.getAppName(this, sourceType));
				}
				final Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);
				handled = true;
			}
			break;
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			}
			break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
			case R.id.refresh: {
				// The list position is saved before expansion rebuilds the playlist, so
				// restoreListPosition can return to it.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				AnalyticsHelper.logEvent("Audio", "Refresh", "Audioplayer_1588494051_0dbfc7e781");
				handled = true;
			}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it each time the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_ID_TRACK_INFO: {
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
			}
			case DIALOG_ID_TRACK_INFO_PROGRESS: {
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next showDialog builds and prepares a fresh one. If no task is running,
				// cancelling does nothing extra.
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (activeTask != null) {
							activeTask.cancel(true);
							activeTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
						}
					}
				});
				return dialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Returns true when tmp is non-null and differs from lastBadHtml. It only compares and does
	 * not store tmp.
	 */
	private boolean isNewBadHtml(final String tmp) {
		return (tmp != null && !tmp.equals(lastBadHtml));
	}

	/**
	 * For the info dialog, fills the sections from the trackInfo fields. For the progress dialog,
	 * starts the fetch whose result later replaces it with the info dialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_ID_TRACK_INFO: {
				// Nothing is filled unless the info is meant to be showing and the view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing or empty title shows the no-title text, whereas the other sections
					// are hidden when empty.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Artist
				View label = trackInfoView.findViewById(R.id.artist_heading);
				// Each section shows its heading, divider and text only when its text is
				// non-empty. The same pattern repeats for album, year, stream details and
				// description.
				View divider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Album
				label = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Year
				label = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Shoutcast
				label = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Description
				label = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has been laid out,
							// restoring the offset saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
			case DIALOG_ID_TRACK_INFO_PROGRESS: {
				final AudioItem pendingItem = this.trackInfoItem;
				// With no pending item there is nothing to fetch. The removal is posted so it runs
				// after the showDialog call that triggered this preparation has finished.
				if (pendingItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
							}
						});
					}
				} else {
					// A live stream gets stream metadata only when its uri differs from
					// lastBadHtml; otherwise the dialog is shown from the item alone with an empty
					// result.
					if (pendingItem.type.isLiveStream()) {
						if (isNewBadHtml(pendingItem.uri)) {
							trackInfoItem = pendingItem;
							final StreamMetadataTask loader = new StreamMetadataTask(new Audioplayer_1588494051_0dbfc7e781$16(this, pendingItem));
							activeTask = loader;
							loader.execute(new String[]{pendingItem.uri});
						} else {
							showTrackInfo(pendingItem, LoadResult.empty());
						}
					} else {
						trackInfoItem = pendingItem;
						// Shared result handler for the asset and local tasks. It clears the
						// pending state, copies artist, album, title and year, and empties the
						// description. It then posts the dialog swap through handler so the swap
						// runs on the main thread.
						final MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
							@Override
							public void onResult(final LoadResult result) {
								activeTask = null;
								trackInfoItem = null;
								trackInfoArtist = result.getArtist();
								trackInfoAlbum = result.getAlbum();
								trackInfoTitle = result.getTitle();
								trackInfoYear = result.getYear();
								trackInfoDescription = "";
								showingTrackInfo = true;
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
										showDialog(DIALOG_ID_TRACK_INFO);
									}
								});
							}
						};
						// Assets are opened through AssetManager, prefixed by the playlist folder
						// when one is set: folder "music" and uri "a.mp3" open "music/a.mp3".
						if (pendingItem.isAsset()) {
							final AssetMetadataTask task = new AssetMetadataTask(metadataListener);
							activeTask = task;
							try {
								String path = pendingItem.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								final AssetFileDescriptor fd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException ioex) {
								ioex.printStackTrace();
								activeTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
											fillTrackInfo(pendingItem, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_ID_TRACK_INFO);
										}
									});
								}
							}
						} else {
							// Any non-asset item is read by LocalMetadataTask from its uri.
							final LocalMetadataTask task = new LocalMetadataTask(metadataListener);
							activeTask = task;
							task.execute(new String[]{pendingItem.uri});
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Completes a stream metadata fetch. The pending state is cleared at once, and the dialog
	 * swap, the filling and the scroll reset are posted to the main thread.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		activeTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A non-empty stream result prefixes the song title with the item title and a blank line, and
	 * builds a status block of online state, listeners, peak, maximum and bitrate. Example: item
	 * "Radio" with song "Tune" gives "Radio", two line separators, then "Tune". Artist, album and
	 * year are cleared so their sections hide, and the description comes from the item.
	 */
	private void fillTrackInfo(final AudioItem item, final LoadResult result) {
		final String shoutcast;
		if (result != null && result != LoadResult.empty()) {
			final String newline = System.getProperty("line.separator");
			trackInfoTitle = (result.getSongTitle().length() > 0
					? item.title + newline + newline + result.getSongTitle()
					: item.title);
			// A streamStatus of 0 reads as offline, and any other value as online.
			shoutcast = getString(result.streamStatus != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners,
					result.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners,
					result.maxListeners) + newline
					+ getString(R.string.metadata_bitrate,
					result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, then appends the uri after a
	 * space when it is a web uri; an untitled item uses its uri alone. Examples: title T with only
	 * year 2 gives "T (2)"; adding album B gives "T (B, 2)". The result is wrapped in the
	 * listening-to string even when empty.
	 */
	private String describeTrack(final AudioItem item) {
		String desc = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				desc = title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				boolean includeArtist = (artist != null && artist.length() > 0);
				boolean includeAlbum = (album != null && album.length() > 0);
				boolean includeYear = (year != null && year.length() > 0);
				if (includeArtist || includeAlbum || includeYear) {
					desc += " (";
					if (includeArtist) {
						desc += artist;
						if (includeAlbum) {
							desc += ", " + album;
						}
						if (includeYear) {
							desc += ", " + year;
						}
					} else if (includeAlbum) {
						desc += album;
						if (includeYear) {
							desc += ", " + year;
						}
					} else if (includeYear) {
						desc += year;
					}
					desc += ")";
				}
				if (item.hasWebUri()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			} else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					desc = item.uri;
				}
			}
		}
		desc = getString(R.string.listening_to, desc);
		return desc;
	}

	/**
	 * Runs once write-settings access is settled, and checks storage permission next. If a
	 * rationale is needed, a dialog asks first and OK requests the permission with the pending
	 * code; otherwise the permission is requested at once. Both paths return and continue in
	 * onRequestPermissionsResult. If the permission is already granted, the request code picks the
	 * ringtone type and the pending pair is cleared.
	 */
	private void setTrackAsWithPermission(final int requestCode, final int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE: {
										// The request code is read from the field at click time,
										// since the dialog outlives this call.
										int requestCode = pendingPermissionRequest;
										final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
										ActivityCompat.requestPermissions(Audioplayer_1588494051_0dbfc7e781.this,
												new String[]{permission}, requestCode);
									}
									break;
									case Dialog.BUTTON_NEGATIVE: {
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
									}
									break;
									default: {
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
									}
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						}
				);
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
				return;
			}
		}
		switch (requestCode) {
			case REQUEST_SDCARD_RINGTONE:
				setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SDCARD_NOTIFICATION:
				setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SDCARD_ALARM:
				setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A grant for codes 1 to 3 sets the pending track as the matching type. The pending pair is
	 * cleared afterwards for every request code, including codes forwarded to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SDCARD_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int trackIndex = pendingTrackIndex;
					setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SDCARD_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int trackIndex = pendingTrackIndex;
					setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SDCARD_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int trackIndex = pendingTrackIndex;
					setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Maps the three RingtoneManager types to their labels. Any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getSetAsLabel(final int setAs) {
		final int stringId;
		switch (setAs) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + setAs);
		}
		return getString(stringId);
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live item
	 * and, for ringtones, a phone radio. Each failure shows its own toast. On success it starts
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setTrackAs(final int trackIndex, final int setAs) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSetAsLabel(setAs)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && setAs == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_TYPE", setAs);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(setAs)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the MEDIA_MOUNTED state counts; read-only mounts and every other state return false.
	 */
	static private boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * is shown. A repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			final SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				final int shuffleModeItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				final MenuItem subItem = subMenu.findItem(shuffleModeItem);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			final SubMenu subMenu2 = repeatMenu.getSubMenu();
			if (subMenu2 != null) {
				final Playlist.RepeatMode originalRepeatMode = resolveRepeatMode();
				int repeatModeMenuItem = R.id.repeat_mode_off;
				switch (originalRepeatMode) {
					case ONE_TRACK:
						repeatModeMenuItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeMenuItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem subItem2 = subMenu2.findItem(repeatModeMenuItem);
				if (subItem2 != null) {
					subItem2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The saved preference wins whenever the preferences file is available, because
	 * loadSavedShuffleMode defaults to SEQUENTIAL by itself. The playlist, service and SEQUENTIAL
	 * fallbacks apply only when it returns null.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode savedMode = loadSavedShuffleMode();
		if (savedMode == null) {
			if (playlist != null) {
				savedMode = playlist.shuffleMode;
			} else if (audioService != null) {
				savedMode = audioService.getShuffleMode();
			} else {
				savedMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedMode;
	}

	/**
	 * Applies the mode to this playlist, reshuffling it and redrawing the list on SHUFFLE, then to
	 * the service's playlist. The service's list is reshuffled only when its order differs from
	 * this one, so a playlist shared by both is not shuffled a second time. The mode is saved
	 * under PLAYLIST_MODE and announced when a message is given.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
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
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			boolean isSamePlaylist = (playlist != null && svcPlaylist.hasSameOrder(playlist));
			boolean newPlaylist = !isSamePlaylist;
			if (mode == Playlist.ShuffleMode.SHUFFLE && newPlaylist) {
				svcPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences pref = getAppPreferences();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A swatch colour of -1 leaves the controls' background as it is. The text colour goes to
	 * applyThemeColors, where -1 again means the toolbar theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchPrimaryColor, final int textColor) {
		if (swatchPrimaryColor != -1) {
			toolbarColor = swatchPrimaryColor;
			LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsContainer != null) {
				musicControlsContainer.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. A stored name that is not a ShuffleMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences pref = getAppPreferences();
		if (pref != null) {
			result = Playlist.ShuffleMode.valueOf
					(
							pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
					);
		}
		return result;
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. A stored name that is not a RepeatMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences pref = getAppPreferences();
		if (pref != null) {
			result = Playlist.RepeatMode.valueOf
					(
							pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
					);
		}
		return result;
	}

	/**
	 * Same precedence as resolveShuffleMode: the saved REPEAT_MODE first, then the playlist, then
	 * the service, and finally OFF.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode savedMode = loadSavedRepeatMode();
		if (savedMode == null) {
			if (playlist != null) {
				savedMode = playlist.repeatMode;
			} else if (audioService != null) {
				savedMode = audioService.getRepeatMode();
			} else {
				savedMode = Playlist.RepeatMode.OFF;
			}
		}
		return savedMode;
	}

	/**
	 * The empty body replaces the superclass's handling of the user-leave hint.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A negative index is ignored; otherwise the track plays and a Play event is logged.
	 */
	@Override
	public void onTrackClicked(final int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
		AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494051_0dbfc7e781");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// True when the cache service has the file for the given cache path on disk.
	private boolean hasCachedFile(final String cachePath) {
		// No bound cache service, or a null or empty cache path, counts as not cached. Otherwise
		// the file at the service's path for that entry must exist.
		return cacheService != null && cachePath != null && cachePath.length() > 0
				&& new File(cacheService.getFilePath(cachePath)).exists();
	}

	/**
	 * Reconciles the cache service's record for each playlist item with the files on disk and,
	 * when the audio service is present, with what it is playing. It returns Boolean true when any
	 * record changed, so the list gets redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are read; cacheConnection sets it before
		 * execute.
		 */
		Audioplayer_1588494051_0dbfc7e781 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(final Object[] params) {
			boolean updatePlaylistUi = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Read once per run, so queued items are downloaded only if the network allowed it
				// at the start.
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					final boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem serviceItem;
					// When the service plays another playlist, items are compared with
					// AudioItem.empty() instead of the service's current item.
					if (isSamePlaylist) {
						serviceItem = activity.audioService.getCurrentItem();
					} else {
						serviceItem = AudioItem.empty();
					}
					final int n = activity.playlist.size();
					// The loop stops early once the task is cancelled, for example by onStop.
					for (int i = 0; i < n && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String itemUri = item.uri;
							final boolean thisIsServiceItem = item.isSameTrack(serviceItem);
							if (activity.cacheService.isCached(itemUri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								// A record marked downloaded whose file is gone is marked
								// incomplete. A record in the DOWNLOADED state but not marked
								// downloaded becomes complete if the file exists, or goes back to
								// NONE if it does not.
								if (cacheItem.downloaded) {
									if (!activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setComplete(itemUri, false);
										updatePlaylistUi = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setComplete(itemUri, true);
									} else {
										activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
									}
									updatePlaylistUi = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued cacheable, non-live items start downloading when
								// downloads are allowed. A PLAYING or STREAMING record for an item
								// the service is not playing from this playlist is set to STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !thisIsServiceItem)) {
									activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
									updatePlaylistUi = true;
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the service. Any other service state skips the UI flag through
							// continue.
							if (isSamePlaylist && thisIsServiceItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								updatePlaylistUi = true;
							}
						}
					}
				} else {
					// Without a service only the disk check runs: records that already match the
					// disk are skipped with continue, and every other cached record is corrected.
					final int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String itemUri = item.uri;
							if (activity.cacheService.isCached(itemUri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.downloaded) {
									if (activity.hasCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setComplete(itemUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setComplete(itemUri, true);
									} else {
										activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
									}
								}
								updatePlaylistUi = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cacheSvc = activity.cacheService;
			}
			return updatePlaylistUi;
		}

		@Override
		protected void onPostExecute(final Object value) {
			// The Boolean from doInBackground is unboxed here, and a cancelled task skips the
			// redraw.
			final Boolean doUpdate = (Boolean) value;
			if (isCancelled()) {
				return;
			}
			if (doUpdate && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Binds AudioService with a START intent unless a binding exists or is pending, then binds
	 * AudioCacheService. It registers the three receivers with LocalBroadcastManager, so they
	 * receive only broadcasts sent within this process. It ends by refreshing the controls with
	 * whatever service reference is already held.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev625086.app601991.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind leaves it false and
			// the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev625086.app601991.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev625086.app601991.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app601991.Audioplayer_1588494051_0dbfc7e781.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494051_0dbfc7e781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494051_0dbfc7e781.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494051_0dbfc7e781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494051_0dbfc7e781.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Toggles the elapsed-time label's visibility each time the timer fires, producing the paused
	 * blink. The flag flips only once the label has been found.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		private boolean visible;

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				visible = !visible;
			}
		}
	});

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds both services and unregisters the receivers. Finally it
	 * drops the cached title and seek views so they are looked up again, and stops the refresh
	 * progress.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audioplayer_1588494051_0dbfc7e781_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			// A binding that is still pending is unbound too, since bindService registered the
			// connection as soon as it was called.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Polls the service position into the seek bar and elapsed label, and reschedules itself every
	 * 1000 ms on the seek bar only while the service is playing. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Re-reads the seek bar on each call. When the service plays this playlist, it sets the
	 * maximum to the duration, updates position, total time and title, and starts the poller while
	 * playing. Otherwise it disables the bar and shows the no-track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached, or statusText is null or the no-track text, so other messages are
					// kept.
					if (titleView == null || (statusText == null
							|| statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only while it plays this playlist, but the elapsed
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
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
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The blinker is stopped only once the label is known, and the label is made visible again
	 * because the blinker may have left it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When both buttons exist, exactly one is visible: pause only when isPlaying is true and the
	 * service plays this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE tints the indicator with the active colour. SEQUENTIAL and any other mode reset the
	 * icon and dim it.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			final int colorId;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = dimColor;
					break;
				case SHUFFLE:
					colorId = tintColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon dimmed, ONE_TRACK shows the repeat-one icon tinted, and ALL_TRACKS
	 * shows the repeat icon tinted.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator
							.setColorFilter(ThemeUtils.getAttrColor(Audioplayer_1588494051_0dbfc7e781.this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * Applies the mode to the service and to this playlist and updates the indicator. It then
	 * saves the mode under REPEAT_MODE with a synchronous commit and toasts the message when one
	 * is given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences pref = getAppPreferences();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
}
