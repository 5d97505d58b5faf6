package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_571ac76492$17 implements TrackInfoListener {
	final Audioplayer_1588494064_571ac76492 this$0;
	final AudioItem val$item;

	Audioplayer_1588494064_571ac76492$17(Audioplayer_1588494064_571ac76492 audioplayer_1588494064_571ac, AudioItem audioItem) {
		this.this$0 = audioplayer_1588494064_571ac;
		this.val$item = audioItem;
	}

	/**
	 * Replaces dialog 3 with info dialog 2 for val$item. Title and description always come from
	 * the item. A null trackInfo leaves the track title, artist and album empty, and the genre is
	 * always empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audioplayer_1588494064_571ac76492.access$5300(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.infoTrackTitle = trackInfo.title;
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
		} else {
			this.this$0.infoTrackTitle = "";
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
		}
		this.this$0.infoGenre = "";
		this.this$0.infoDescription = this.val$item.description;
		Audioplayer_1588494064_571ac76492.access$5100(this.this$0);
		this.this$0.showingInfo = true;
		Audioplayer_1588494064_571ac76492.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
