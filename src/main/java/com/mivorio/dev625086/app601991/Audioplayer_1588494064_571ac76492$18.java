package com.mivorio.dev625086.app601991;

/**
 * Fallback that opens info dialog 2 with only the item's title and description, clearing every
 * track-info field after removing dialog 3.
 */
final class Audioplayer_1588494064_571ac76492$18 implements Runnable {
	final Audioplayer_1588494064_571ac76492 this$0;
	final AudioItem val$item;

	Audioplayer_1588494064_571ac76492$18(Audioplayer_1588494064_571ac76492 audioplayer_1588494064_571ac, AudioItem audioItem) {
		this.this$0 = audioplayer_1588494064_571ac;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1588494064_571ac76492.access$5300(this.this$0);
		Audioplayer_1588494064_571ac76492.access$5500(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoTrackTitle = "";
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoDescription = this.val$item.description;
		Audioplayer_1588494064_571ac76492.access$5100(this.this$0);
		this.this$0.showingInfo = true;
		this.this$0.showDialog(2);
	}
}
