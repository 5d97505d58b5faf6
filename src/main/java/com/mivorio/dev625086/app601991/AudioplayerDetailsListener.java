/*
 * Reports a details load for one audio item to the player activity: access$3300 receives the
 * result, and messages with code -3 or -1 set detailsMessage.
 */
package com.mivorio.dev625086.app601991;

final class AudioplayerDetailsListener implements DetailsLoader.Listener {
 final Audioplayer_1588494064_87fd097bb9 owner;
 final AudioItem item;
 
 AudioplayerDetailsListener(Audioplayer_1588494064_87fd097bb9 activity, AudioItem aI) {
  owner = activity;
  item = aI;
 }
 
 @Override
 public final void onResult(LoadResult asyncResult) {
  Audioplayer_1588494064_87fd097bb9.access$3300(owner, item, asyncResult);
 }

 @Override
 public final void onMessage(String text, int resId) {
  // Codes -3 and -1 store the text; any other code is ignored.
  switch (resId) {
   case -3:
   case -1:
    owner.detailsMessage = text;
    break;
  }
 }

}
