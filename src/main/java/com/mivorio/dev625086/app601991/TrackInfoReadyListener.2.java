package com.mivorio.dev625086.app601991;

final class TrackInfoReadyListener implements TrackInfoListener {
	private final Audioplayer_1588494064_3d100d96b2 owner;
	private final AudioItem item;
	
	public TrackInfoReadyListener(final Audioplayer_1588494064_3d100d96b2 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		// 3 is the busy dialog, 2 the track info dialog
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with empty artist, album and year.
		if (trackInfo != null){
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// showDialog(2) fills the views in onPrepareDialog; the new text starts scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.removeDialog(Audioplayer_1588494064_3d100d96b2.DIALOG_TRACK_INFO_ID);
		owner.showDialog(2);
	}
}
