/*
 * Handles a track-info lookup for one item: closes dialog 3, copies the title and description plus
 * artist, album and genre from the info, sets infoPending and shows dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class AudioplayerTrackInfoListener implements TrackInfoListener {
 final Audioplayer_1588494064_87fd097bb9 owner;
 final AudioItem item;
 
 AudioplayerTrackInfoListener(Audioplayer_1588494064_87fd097bb9 activity,
   AudioItem aI) {
  this.owner = activity;
  this.item = aI;
 }

 @Override
 public final void onTrackInfo(TrackInfo info) {
  owner.removeDialog(3);
  
  Audioplayer_1588494064_87fd097bb9.access$5300(owner);
   
  owner.infoTitle = item.title;

  // A null info means the lookup gave nothing, so the three fields are blanked rather than left
  // holding the previous track's values.
  if (info != null) {

   owner.infoArtist = info.artist;
   owner.infoAlbum = info.album;
   owner.infoGenre = info.genre;
  } else {
   owner.infoArtist = "";
   owner.infoAlbum = "";
   owner.infoGenre = "";
  }
   
  owner.infoImageUrl = "";

  owner.infoDescription = item.description;

  Audioplayer_1588494064_87fd097bb9.access$5100(owner);
   
  owner.infoPending = true;
   
  Audioplayer_1588494064_87fd097bb9.access$5500(owner);
   
  owner.showDialog(2);
 }
 
}
