package com.mivorio.dev625086.app601991;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist through MediaPlayer: asset tracks through their AssetFileDescriptor, local
 * files by path, remote files and streams by URL. Screens bind to it (the ServiceBinder hands
 * them the service) and start it with the action strings below; it tells them what it does by
 * local broadcasts. While a track plays it shows a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.mivorio.dev625086.app601991.audio.action.";
	static final String ACTION_START = ACTION_PREFIX + "START";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	static final String ACTION_PAUSE_IF_PLAYING = ACTION_PREFIX + "PAUSE_IF_PLAYING";
	static final String ACTION_PLAY_IF_PAUSED = ACTION_PREFIX + "PLAY_IF_PAUSED";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev625086.app601991.broadcast.";
	static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev625086.app601991.extra.";
	static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

	static final String NOTIFICATION_CHANNEL = "audio_manager_notification_channel";
	private static final int NOTIFICATION_ID = 1;
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	/** The running service, for the playlist hooks the PlaylistManagers call. */
	private static AudioService instance;

	/** The player type the screen passed with its last START or PLAY request. */
	public int playerType;
	/** Where the next prepared track starts, in ms; reset once used. */
	public int startPosition;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem playingItem;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	private boolean autoStart;
	/** A PLAY request for a playlist the service does not hold yet waits here for it to load. */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
				broadcast.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
				broadcastManager.sendBroadcast(broadcast);
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	/** A PlaylistManager loaded playlist p (called on its worker thread). */
	public static void onPlaylistLoaded(final Playlist p) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null) instance.adopt(p);
			}
		});
	}

	/** A PlaylistManager expanded playlist p (called on its worker thread). */
	public static void onPlaylistExpanded(final Playlist p) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null) instance.adopt(p);
			}
		});
	}

	/**
	 * Takes p when a PLAY request waits for it, and then plays the requested track; otherwise
	 * takes it in place of the same playlist while nothing plays.
	 */
	private void adopt(Playlist p) {
		if (p == null) return;
		if (p.id != null && p.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			setPlaylist(p);
			play(pendingTrackIndex);
		} else if (playlist != null && playlist != p && playlist.isSameAs(p) && state == PlaybackState.Stopped) {
			setPlaylist(p);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (ACTION_START.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		} else if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (id != null && (playlist == null || !id.equals(playlist.id))) {
				// Started for a playlist it does not hold (from a notification or a finished
				// download): the playlist is loaded first, and adopt() plays it.
				pendingPlaylistId = id;
				pendingTrackIndex = index;
				PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (load != null) {
					try {
						load.send();
					} catch (PendingIntent.CanceledException e) {
						error(e.toString());
					}
				}
			} else if (playingItem != null && playlist != null
					&& AudioItem.isSame(playingItem, index < 0 ? playlist.getCurrentItem() : playlist.getItem(index))) {
				// The track asked for is the one being played: it goes on (or on again if paused).
				resume();
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			next();
		} else if (ACTION_PREVIOUS.equals(action)) {
			previous();
		} else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
			if (state == PlaybackState.Playing) pause();
		} else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
			if (state == PlaybackState.Paused) resume();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		handler.removeCallbacks(positionTicker);
		if (instance == this) instance = null;
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The track being played stays playing; the cursor of the new playlist decides what comes
	 * next. With auto start on, a stopped service starts the playlist's current track.
	 */
	public void setPlaylist(Playlist p) {
		playlist = p;
		if (p != null && autoStart && state == PlaybackState.Stopped) play(-1);
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : shuffleMode;
	}

	/** The track being played, or else the playlist's current one. */
	public AudioItem getCurrentItem() {
		if (playingItem != null) return playingItem;
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public boolean hasTrack() {
		return getCurrentItem() != null;
	}

	/** The title of the track being played; empty when stopped. */
	public String getNowPlayingText() {
		if (playingItem == null) return "";
		return playingItem.title != null && playingItem.title.length() > 0 ? playingItem.title : playingItem.uri;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The player holds a prepared track: it plays or is paused. */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isStreaming() {
		return playingItem != null && playingItem.type.isLiveStream();
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : 0;
	}

	public void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
			Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
			broadcast.putExtra(EXTRA_SEEK_POSITION, millis);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/** Plays track index of the playlist, or its current track for an index outside it. */
	private void play(int index) {
		if (playlist == null) {
			error(getString(R.string.audio_error_no_playlist));
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}

	private void startTrack() {
		releasePlayer();
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			stop();
			return;
		}
		playingItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			switch (item.type) {
				case ASSET:
					String path = playlist.folder == null || playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
					AssetFileDescriptor fd = getAssets().openFd(path);
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
					fd.close();
					break;
				case PLAYLIST:
					// Only EXPAND turns a playlist entry into tracks.
					throw new IOException(item.uri);
				default:
					player.setDataSource(item.uri);
					break;
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			error(getString(R.string.audio_error_playing, item.title));
			return;
		}
		setState(PlaybackState.Preparing);
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) return;
		if (startPosition > 0) mp.seekTo(startPosition);
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At the end of a track the playlist says what comes next; at its end playing stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error(getString(R.string.audio_error_playing, playingItem != null ? playingItem.title : ""));
		return true;
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		if (state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void stop() {
		releasePlayer();
		playingItem = null;
		setState(PlaybackState.Stopped);
		broadcastNowPlayingText();
		stopSelf();
	}

	/** A stopped service only moves the cursor; otherwise the new track plays. */
	private void next() {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) changeTrack();
	}

	private void previous() {
		if (playlist != null && playlist.previous()) changeTrack();
	}

	private void changeTrack() {
		if (state == PlaybackState.Stopped) {
			broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		} else {
			startTrack();
		}
	}

	private void error(String message) {
		releasePlayer();
		playingItem = null;
		setState(PlaybackState.Stopped);
		Intent broadcast = newBroadcast(BROADCAST_ERROR);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) playlist.playerState = newState;
		Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
		broadcast.putExtra(EXTRA_STATE, newState.name());
		broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(broadcast);
		handler.removeCallbacks(positionTicker);
		if (newState == PlaybackState.Playing) handler.post(positionTicker);
		updateNotification();
	}

	private void broadcastNowPlayingText() {
		Intent broadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcastManager.sendBroadcast(broadcast);
	}

	private static Intent newBroadcast(String action) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast;
	}

	/** Shown while a track is prepared, played or paused; it opens the screen that owns the playlist. */
	private void updateNotification() {
		if (state == PlaybackState.Stopped) {
			stopForeground(true);
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.setOngoing(state != PlaybackState.Paused);
		if (playlist != null && playlist.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClassName);
			open.putExtra("fromNotification", true);
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
		}
		Notification notification = builder.build();
		if (state == PlaybackState.Paused) {
			stopForeground(false);
			manager.notify(NOTIFICATION_ID, notification);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}
}
