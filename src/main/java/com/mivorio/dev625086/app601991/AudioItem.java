package com.mivorio.dev625086.app601991;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: what the list shows (title, description), where the sound is (uri) and
 * what kind of place that is (type). Items are made only by Playlist's expander and loader and
 * never change afterwards.
 */
public final class AudioItem implements Parcelable {
	/**
	 * The names are the strings of the screens' track_types arrays. ASSET: a file in the APK
	 * assets under the playlist folder; FILE: a local file path; REMOTE: an http(s) audio file;
	 * STREAM: a live stream URL; PLAYLIST: an M3U playlist that the PlaylistManager's EXPAND
	 * replaces by its entries.
	 */
	public enum TrackType {
		ASSET, FILE, REMOTE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET, null, null, null);

	public final String uri;
	public final String title;
	public final String description;
	public final TrackType type;
	public final String artist;
	public final String album;
	public final String year;

	AudioItem(String uri, String title, String description, TrackType type, String artist, String album, String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** The shared item that stands for "no track". */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are null or both name the same track (same kind, location and title). */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		return a.type == b.type && equal(a.uri, b.uri) && equal(a.title, b.title);
	}

	public boolean isSameTrack(AudioItem other) {
		return isSame(this, other);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** The sound comes over the network. */
	public boolean isRemote() {
		return type == TrackType.REMOTE || type == TrackType.STREAM;
	}

	/** A remote file (not a live stream) can be saved for offline play. */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	public boolean isCacheable() {
		return type == TrackType.REMOTE;
	}

	/** The uri is a web link that can be shared. */
	public boolean hasWebUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
