/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class AudioplayerErrorToast implements Runnable {
 final Audioplayer_1588494064_87fd097bb9 owner;
 
 
 AudioplayerErrorToast(Audioplayer_1588494064_87fd097bb9 aP_1588494064_87fd097bb9) {
  this.owner = aP_1588494064_87fd097bb9;
 }

 @Override
 public void run() {
  
  owner.removeDialog(3);
  
  Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
