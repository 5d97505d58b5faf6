package com.mivorio.dev625086.app601991;

/**
 * What one metadata read found: the tags of a file, or the values of a stream server's status page.
 * Getters never return null. empty() is one shared instance that callers compare by reference.
 */
public final class LoadResult {
	private static final LoadResult EMPTY = new LoadResult("", "", "", "");

	/** Non-zero while the stream's source is connected (online). */
	public final int streamStatus;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbit/s. */
	public final int bitrate;

	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String songTitle;

	/** The tags of a file. */
	LoadResult(String title, String artist, String album, String year) {
		this(title, artist, album, year, 0, 0, 0, 0, 0, 0, "");
	}

	/** A stream server's status; the song title is the one on air now. */
	LoadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this("", "", "", "", streamStatus, currentListeners, uniqueListeners, peakListeners,
				maxListeners, bitrate, songTitle);
	}

	private LoadResult(String title, String artist, String album, String year, int streamStatus,
			int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
			int bitrate, String songTitle) {
		this.title = orEmpty(title);
		this.artist = orEmpty(artist);
		this.album = orEmpty(album);
		this.year = orEmpty(year);
		this.streamStatus = streamStatus;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = orEmpty(songTitle);
	}

	private static String orEmpty(String s) {
		return s != null ? s : "";
	}

	/** The result of a read that found nothing. */
	public static LoadResult empty() {
		return EMPTY;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
