package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_571ac76492$17 implements TrackInfoListener {
	final Audioplayer_1588494064_571ac76492 owner;
	final AudioItem item;

	Audioplayer_1588494064_571ac76492$17(Audioplayer_1588494064_571ac76492 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	/**
	 * Replaces dialog 3 with info dialog 2 for item. Title and description always come from
	 * the item. A null trackInfo leaves the track title, artist and album empty, and the genre is
	 * always empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audioplayer_1588494064_571ac76492.access$5300(this.owner);
		this.owner.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.infoTrackTitle = trackInfo.title;
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
		} else {
			this.owner.infoTrackTitle = "";
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
		}
		this.owner.infoGenre = "";
		this.owner.infoDescription = this.item.description;
		Audioplayer_1588494064_571ac76492.access$5100(this.owner);
		this.owner.showingInfo = true;
		Audioplayer_1588494064_571ac76492.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
