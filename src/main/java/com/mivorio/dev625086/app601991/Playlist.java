package com.mivorio.dev625086.app601991;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor (the current index) and the repeat and shuffle modes
 * that move it. A screen and the AudioService share one instance, so a cursor move made by one is
 * seen by the other. The id is the content id the screen gives its expander
 * ("<screen class>/playlist_<n>"); the folder, the part of the id before the last '/', is where
 * the screen's asset tracks are.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the cursor moves on: the user asked for it, or the current track came to its end. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** Who made the playlist: the screens build theirs automatically from their track arrays. */
	public enum PlaylistSource { AUTOMATIC }

	/**
	 * The application context that the expander needs to open asset playlists. The managers build
	 * their expanders without one, so it is kept from the last caller that had it.
	 */
	private static Context appContext;

	public String id;
	public String title;
	public String folder;
	public String ownerClassName;
	public PlaylistSource source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The service's state, copied here by the screens so the list rows can show it. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	public String description;
	public String author;
	public String artist;
	public String album;
	public String genre;
	public String imageUrl;
	public String copyright;
	public String linkUrl;
	public String date;
	public String version;
	public String action;
	public String settings;
	public String options;
	public String extras;
	public String downloadFolder;
	public String downloadOptions;
	public String playbackOptions;
	public boolean doNotSymlinkFiles;
	public boolean autoPlay;
	public float initialVolume;
	/** Where in the current track playing starts, in ms. */
	public int startPosition;
	/** The resource arrays the tracks came from. */
	public String[] files;
	public String[] titles;
	public String[] descriptions;
	public String[] trackTypes;

	final List<AudioItem> items;
	int currentIndex;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.folder = folderOf(id);
		this.items = items;
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	private static void remember(Context ctx) {
		if (ctx != null) appContext = ctx.getApplicationContext();
	}

	static String folderOf(String contentId) {
		if (contentId == null) return null;
		int slash = contentId.lastIndexOf('/');
		return slash < 0 ? "" : contentId.substring(0, slash);
	}

	private static boolean isWeb(String location) {
		return location.startsWith("http://") || location.startsWith("https://");
	}

	/** True when the screen's track list holds a PLAYLIST entry, which only EXPAND can turn into tracks. */
	public static boolean isExpandable(Context ctx, int typesRes, int filesRes) {
		remember(ctx);
		String[] types = ctx.getResources().getStringArray(typesRes);
		String[] files = ctx.getResources().getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PLAYLIST) return true;
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Returns null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	/** An index outside the list leaves the cursor where it is. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The position of this very item object, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	/**
	 * Moves the cursor to the track to play next and returns false when there is none. When a
	 * track ends under ONE_TRACK the same track plays again; a manual move always goes on. After
	 * the last track the cursor wraps to the first under ALL_TRACKS only.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) return false;
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/** Moves the cursor back one track; before the first it wraps to the last under ALL_TRACKS only. */
	public boolean previous() {
		if (items.isEmpty()) return false;
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
			return true;
		}
		return false;
	}

	/** Puts the tracks in a new random order; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) currentIndex = indexOf(current);
	}

	/** The same playlist: the same content id. */
	public boolean isSameAs(Playlist other) {
		if (other == null) return false;
		return other == this || (id != null && id.equals(other.id));
	}

	/** Nothing to set up before {@link #contentEquals(Object)}: playlists keep no comparison state. */
	public static void prepareComparison() {
	}

	/** The same playlist with the same tracks in the same order. */
	public boolean contentEquals(Object other) {
		return other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrder((Playlist) other);
	}

	/** The same tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSame(items.get(i), other.items.get(i))) return false;
		}
		return true;
	}

	/**
	 * Builds a Playlist from a screen's four parallel track arrays (file, title, description,
	 * type). A PLAYLIST entry is read and replaced by the tracks it lists; the expander can be
	 * cancelled from another thread while it reads.
	 */
	public static class PlaylistExpander {
		private static final int PENDING = 0, RUNNING = 1, DONE = 2;

		public String contentId;
		public String title;
		public String ownerClassName;
		public String folder;
		public PlaylistSource source;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
		/** The track the built playlist starts at; -1 leaves it at the first. */
		public int currentIndex = -1;

		public String description;
		public String author;
		public String artist;
		public String album;
		public String genre;
		public String imageUrl;
		public String copyright;
		public String linkUrl;
		public String date;
		public String version;
		public String action;
		public String settings;
		public String options;
		public String extras;
		public String downloadFolder;
		public String downloadOptions;
		public String playbackOptions;
		public boolean doNotSymlinkFiles;
		public boolean autoPlay;
		public float initialVolume;
		/** Where in the current track playing starts, in ms. */
		public int startPosition;
		/** The resource arrays the tracks came from. */
		public String[] files;
		public String[] titles;
		public String[] descriptions;
		public String[] trackTypes;

		/** The tracks so far; addTracks appends to them. */
		List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile int progress = PENDING;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context ctx) {
			remember(ctx);
		}

		public PlaylistExpander(String contentId, String title) {
			this.contentId = contentId;
			this.title = title;
		}

		public PlaylistExpander addTracks(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			remember(ctx);
			Resources res = ctx.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			progress = RUNNING;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
					if (type == AudioItem.TrackType.PLAYLIST) {
						addEntries(files[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type, null, null, null));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				progress = DONE;
			}
			return this;
		}

		/**
		 * Reads an M3U list: each line not starting with '#' is a track, an http(s) one REMOTE and
		 * any other an asset of the playlist folder; "#EXTINF:<seconds>,<title>" names the next one.
		 */
		private void addEntries(String location, String description) throws IOException {
			InputStream in;
			if (isWeb(location)) {
				in = new URL(location).openStream();
			} else {
				if (appContext == null) throw new FileNotFoundException(location);
				String folder = folder();
				in = appContext.getAssets().open(folder == null || folder.isEmpty() ? location : folder + "/" + location);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String title = null;
				String line;
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						AudioItem.TrackType type = isWeb(line) ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
						items.add(new AudioItem(line, title != null ? title : line, description, type, null, null, null));
						title = null;
					}
				}
			} finally {
				reader.close();
			}
		}

		private String folder() {
			return folder != null ? folder : folderOf(contentId);
		}

		/** Returns null when a playlist entry could not be read. */
		public Playlist build() {
			if (failed) return null;
			Playlist p = new Playlist(contentId, new ArrayList<AudioItem>(items));
			p.folder = folder();
			p.title = title;
			p.ownerClassName = ownerClassName;
			p.source = source;
			p.repeatMode = repeatMode;
			p.shuffleMode = shuffleMode;
			p.playerState = playerState;
			p.setCurrentIndex(currentIndex);
			p.description = description;
			p.author = author;
			p.artist = artist;
			p.album = album;
			p.genre = genre;
			p.imageUrl = imageUrl;
			p.copyright = copyright;
			p.linkUrl = linkUrl;
			p.date = date;
			p.version = version;
			p.action = action;
			p.settings = settings;
			p.options = options;
			p.extras = extras;
			p.downloadFolder = downloadFolder;
			p.downloadOptions = downloadOptions;
			p.playbackOptions = playbackOptions;
			p.doNotSymlinkFiles = doNotSymlinkFiles;
			p.autoPlay = autoPlay;
			p.initialVolume = initialVolume;
			p.startPosition = startPosition;
			p.files = files;
			p.titles = titles;
			p.descriptions = descriptions;
			p.trackTypes = trackTypes;
			return p;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return progress == PENDING;
		}

		public boolean isRunning() {
			return progress == RUNNING;
		}
	}

	/**
	 * Reads and writes a playlist file: a small JSON file in the app's files directory. timestamp
	 * is when the file was saved. The state may be set to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;

		private final Playlist playlist;
		private JSONObject data;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none. */
		public void load(Context ctx, String filename) throws IOException {
			remember(ctx);
			if (state == LoaderState.CANCELLED) return;
			state = LoaderState.RUNNING;
			try {
				InputStream in = ctx.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED) bytes.write(buffer, 0, n);
				} finally {
					in.close();
				}
				if (state == LoaderState.CANCELLED) return;
				data = new JSONObject(bytes.toString("UTF-8"));
				timestamp = data.getLong("timestamp");
				finish();
			} catch (JSONException e) {
				fail();
				throw new IOException(filename + ": " + e.getMessage());
			} catch (IOException e) {
				fail();
				throw e;
			}
		}

		/** The playlist of the loaded file, or null when nothing was loaded. */
		public Playlist readPlaylist(Context ctx) throws IOException {
			remember(ctx);
			if (data == null || state == LoaderState.CANCELLED) return null;
			try {
				JSONArray tracks = data.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					items.add(new AudioItem(t.getString("uri"), t.optString("title", null), t.optString("description", null),
							AudioItem.TrackType.valueOf(t.getString("type")), t.optString("artist", null),
							t.optString("album", null), t.optString("year", null)));
				}
				Playlist p = new Playlist(data.optString("id", null), items);
				p.title = data.optString("title", null);
				p.ownerClassName = data.optString("ownerClassName", null);
				if (data.has("source")) p.source = PlaylistSource.valueOf(data.getString("source"));
				p.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
				p.setCurrentIndex(data.optInt("currentIndex", 0));
				p.description = data.optString("description", null);
				p.author = data.optString("author", null);
				p.artist = data.optString("artist", null);
				p.album = data.optString("album", null);
				p.genre = data.optString("genre", null);
				p.imageUrl = data.optString("imageUrl", null);
				p.copyright = data.optString("copyright", null);
				p.linkUrl = data.optString("linkUrl", null);
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				fail();
				throw new IOException(e.getMessage());
			}
		}

		/** Writes the playlist given to the constructor. */
		public void save(Context ctx, String filename) throws IOException {
			remember(ctx);
			state = LoaderState.RUNNING;
			try {
				Playlist p = playlist;
				JSONObject o = new JSONObject();
				timestamp = System.currentTimeMillis();
				o.put("timestamp", timestamp);
				o.put("id", p.id);
				o.put("title", p.title);
				o.put("ownerClassName", p.ownerClassName);
				if (p.source != null) o.put("source", p.source.name());
				o.put("repeatMode", p.repeatMode.name());
				o.put("shuffleMode", p.shuffleMode.name());
				o.put("currentIndex", p.currentIndex);
				o.put("description", p.description);
				o.put("author", p.author);
				o.put("artist", p.artist);
				o.put("album", p.album);
				o.put("genre", p.genre);
				o.put("imageUrl", p.imageUrl);
				o.put("copyright", p.copyright);
				o.put("linkUrl", p.linkUrl);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : p.items) {
					JSONObject t = new JSONObject();
					t.put("uri", item.uri);
					t.put("title", item.title);
					t.put("description", item.description);
					t.put("type", item.type.name());
					t.put("artist", item.artist);
					t.put("album", item.album);
					t.put("year", item.year);
					tracks.put(t);
				}
				o.put("tracks", tracks);
				OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				finish();
			} catch (JSONException e) {
				fail();
				throw new IOException(e.getMessage());
			} catch (IOException e) {
				fail();
				throw e;
			}
		}

		private void finish() {
			if (state == LoaderState.RUNNING) state = LoaderState.FINISHED;
		}

		private void fail() {
			if (state != LoaderState.CANCELLED) state = LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
