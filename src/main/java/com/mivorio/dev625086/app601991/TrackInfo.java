package com.mivorio.dev625086.app601991;

/**
 * The tags of one track, as handed to a TrackInfoListener.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;
	public String genre;
}
