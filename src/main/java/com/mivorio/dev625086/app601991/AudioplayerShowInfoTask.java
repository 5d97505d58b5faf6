/*
 * Fills the player's info fields from one audio item, with artist, album, genre and image URL left
 * empty, then sets infoPending and shows dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class AudioplayerShowInfoTask implements Runnable {
 final Audioplayer_1588494064_87fd097bb9 owner;
 final AudioItem item;
 
 AudioplayerShowInfoTask(Audioplayer_1588494064_87fd097bb9 activity, AudioItem aI) {
  owner = activity;
  item = aI;
 }

 @Override
 public void run() {
  owner.removeDialog(3);
  
  Audioplayer_1588494064_87fd097bb9.access$5300(owner);
   
  Audioplayer_1588494064_87fd097bb9.access$5500(owner);

  owner.infoTitle = item.title;

  // The item alone supplies only title and description, so the other fields are blanked.
  owner.infoArtist = "";
  owner.infoAlbum = "";
  owner.infoGenre = "";
  owner.infoImageUrl = "";

  owner.infoDescription = item.description;

  Audioplayer_1588494064_87fd097bb9.access$5100(owner);
   
  owner.infoPending = true;
   
  owner.showDialog(2);
 }
}
